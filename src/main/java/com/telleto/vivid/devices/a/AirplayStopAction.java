/*
 * POST to "/stop" with no body or parameters.
 */
package com.telleto.vivid.devices.a;

/**
 * Ends playback on the receiver.
 */
public class AirplayStopAction extends AirplayAction {

	@Override
	public String getAction() {
		return "stop";
	}
}
