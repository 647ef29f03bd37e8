/*
 * POST with the second in the query, e.g. 90 gives "/scrub?position=90".
 */
package com.telleto.vivid.devices.a;

/**
 * Moves playback to the given second.
 */
public class AirplaySeekAction extends AirplayAction {
	private long position;

	public AirplaySeekAction(long position) {
		this.position = position;
	}

	@Override
	public String getAction() {
		return "scrub";
	}

	@Override
	public String getParameters() {
		return "?position=" + position;
	}
}
