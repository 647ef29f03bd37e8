/*
 * Common contract that lets one manager drive finders for several protocols in the same way. Each
 * finder reports what it finds through the listener given in attach, and those that allow it can
 * also take devices entered by address.
 */
package com.telleto.vivid.devices;

import java.net.Inet4Address;

/**
 * A finder for one kind of device (UPnP, AirPlay, Cast, DIAL, Roku). DeviceManagerImpl attaches
 * every finder to itself once the UPnP service is bound, and passes pause, resume, refresh and stop
 * on to each of them. The devices a finder turns up are reported to its DeviceListener.
 */
public interface Device {

    void attach(DeviceListener listener);

    void stop();

    void pause();

    void resume();

    void refresh();

    /**
     * Adds the device at this address under the given name, as the manual IP dialog and the
     * devices saved per network ask.
     */
    boolean addManualDevice(String name, Inet4Address address, int port);

    /** The name of this kind of device, also the key under which added devices are saved. */
    String getName();

    /** The port a device of this kind listens on when none is typed in. */
    int getPort();

    /**
     * Whether this kind can be added by address at all; getPort and getManualIpHelp serve the
     * manual IP dialog.
     */
    boolean allowsManualIp();

    /** The help text shown in the manual IP dialog, or null. */
    String getManualIpHelp();
}
