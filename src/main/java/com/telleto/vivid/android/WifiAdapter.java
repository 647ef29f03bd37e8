/*
 * Calls MediaUtils.getLocalIpAddress with the WifiManager it was built with on every request and
 * caches nothing, so the answer follows the current Wi-Fi connection.
 */
package com.telleto.vivid.android;

import android.net.wifi.WifiManager;

import com.telleto.vivid.MediaUtils;

import java.net.InetAddress;

/**
 * The host address is the address of the network interface that holds the Wi-Fi connection's
 * IP address, or null while there is none.
 */
public class WifiAdapter implements HostAddressProvider {

    protected final WifiManager wifiManager;

    public WifiAdapter(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    @Override
    public InetAddress getHostAddress() {
        return MediaUtils.getLocalIpAddress(wifiManager);
    }
}
