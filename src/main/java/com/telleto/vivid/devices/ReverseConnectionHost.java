/*
 * Lets PlayToView switch the active renderer among the non-UPnP kinds through one pair of calls.
 */
package com.telleto.vivid.devices;

/**
 * A renderer that is not a UPnP device itself (Cast, DIAL, Roku, AirPlay). PlayToView activates
 * it when it becomes the active renderer and deactivates it when another one takes its place;
 * either may refuse by returning false.
 */
public interface ReverseConnectionHost {

    boolean activate();

    boolean deactivate();

    boolean supportsPlaybackControl();
}
