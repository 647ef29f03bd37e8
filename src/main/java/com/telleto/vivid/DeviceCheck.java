/*
 * Reports true only when an interface named eth0 exists and is up; a failed lookup reaches the
 * caller as SocketException.
 */
package com.telleto.vivid;

import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * Tells whether this device has its own wired network (a TV box on Ethernet), on which the app's
 * servers run without waiting for Wi-Fi.
 */
public class DeviceCheck {
    public static boolean isSupported() throws SocketException {
        NetworkInterface ethernet = NetworkInterface.getByName("eth0");
        return ethernet != null && ethernet.isUp();
    }
}
