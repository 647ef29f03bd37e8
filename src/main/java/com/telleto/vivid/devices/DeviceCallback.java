/*
 * Hook for finders that build their own device on UPnP devices found elsewhere; it is registered
 * through DeviceListener.addCallback.
 */
package com.telleto.vivid.devices;

/**
 * Told of every UPnP device that DeviceListener adds or removes, so that a finder can build its
 * own device on top of one another finder found.
 */
public interface DeviceCallback {

    void onDeviceAdded(org.jupnp.model.meta.Device device);

    void onDeviceRemoved(org.jupnp.model.meta.Device device);
}
