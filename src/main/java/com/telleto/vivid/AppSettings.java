/*
 * Has a single method with no arguments, so implementations decide everything that cancelling the
 * wait does.
 */
package com.telleto.vivid;

/**
 * The start's wait for the device search, held by ViewManagerImpl.setSettings. DeviceManagerImpl
 * cancels it once the search has its UPnP service, or when there is no network to search.
 * MainActivity sets one whose cancel ends the wait with onReady.
 */
public interface AppSettings {

    void cancel();
}
