/*
 * Lets a renderer found by another protocol sit in the same lists as real UPnP devices, wrapped as
 * a local UPnP device that carries the bitmap for its row.
 */
package com.telleto.vivid.devices;

import android.graphics.Bitmap;

import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.UDADeviceType;

/**
 * The local UPnP device that stands for a renderer found by other means (AirPlay, Cast, DIAL,
 * Roku), with the bitmap its rows show.
 */
public class RemoteDeviceIcon extends LocalDevice {

    /**
     * Set once in the constructor and never changed.
     */
    private final Bitmap bitmap;

    public RemoteDeviceIcon(DeviceIdentity identity, UDADeviceType type, DeviceDetails details, Bitmap bitmap, LocalService service) throws ValidationException {
        // The superclass constructor may throw ValidationException, and then no object is built
        // and the bitmap is never stored.
        super(identity, type, details, service);
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
