/*
 * GET request that polls the receiver's playback state, with no body or parameters.
 */
package com.telleto.vivid.devices.a;

/**
 * Asks for the playback state; the receiver answers with a plist (position, duration, rate,
 * readyToPlay).
 */
public class AirplayPlaybackInfoAction extends AirplayAction {

	@Override
	public String getMethod() {
		return "GET";
	}

	@Override
	public String getAction() {
		return "playback-info";
	}
}
