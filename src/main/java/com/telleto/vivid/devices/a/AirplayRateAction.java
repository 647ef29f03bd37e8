/*
 * POST with the rate as a query parameter, e.g. rate 1 gives "/rate?value=1".
 */
package com.telleto.vivid.devices.a;

/**
 * Sets the playback rate: 0 pauses, 1 plays.
 */
public class AirplayRateAction extends AirplayAction {
	private int rate;

	public AirplayRateAction(int rate) {
		this.rate = rate;
	}

	@Override
	public String getAction() {
		return "rate";
	}

	@Override
	public String getParameters() {
		return "?value=" + rate;
	}
}
