/*
 * Hub that the finders share. It gives them the context and UPnP service, collects finders and
 * callbacks, and records each added or removed device together with the finder that reported it.
 */
package com.telleto.vivid.devices;

import android.content.Context;

import java.util.List;

import org.jupnp.android.AndroidUpnpService;

/**
 * What the finders report to (DeviceManagerImpl): the UPnP devices they find or lose, with the
 * finder that found them.
 */
public interface DeviceListener {

    Context getContext();

    /**
     * Finders reach the UPnP registry and control point through this.
     */
    AndroidUpnpService getUpnpService();

    void addFinder(Device finder);

    void addCallback(DeviceCallback callback);

    void deviceAdded(Device finder, org.jupnp.model.meta.Device device);

    void removeDevice(Device finder, org.jupnp.model.meta.Device device);

    /** The device last added from this host, or null. */
    org.jupnp.model.meta.Device getDevice(String host);

    List<org.jupnp.model.meta.Device> getRootDevices();
}
