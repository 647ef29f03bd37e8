/*
 * A single query; WifiAdapter implements it, and HttpServerController logs the address it returns.
 */
package com.telleto.vivid.android;

import java.net.InetAddress;

/**
 * Gives the address of this device that other devices on the network reach it by.
 */
public interface HostAddressProvider {

    InetAddress getHostAddress();
}
