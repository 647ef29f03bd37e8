// Stand-in for Google Play services' com.google.android.gms.cast.CastDevice (served by no registry
// here): a stand-in Cast device as the stand-in MediaRouter describes it in a route's extras.
package com.google.android.gms.cast;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class CastDevice implements Parcelable {

    public static final int CAPABILITY_VIDEO_OUT = 1;
    public static final int CAPABILITY_AUDIO_OUT = 4;

    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final String deviceId;
    private final String friendlyName;
    private final String modelName;
    private final Inet4Address ipAddress;
    private final int servicePort;
    private final int capabilities;

    /**
     * Public here, so tests can build devices; Play services gives apps no public constructor.
     */
    public CastDevice(String deviceId, String friendlyName, String modelName, Inet4Address ipAddress,
            int servicePort, int capabilities) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.ipAddress = ipAddress;
        this.servicePort = servicePort;
        this.capabilities = capabilities;
    }

    /** The device a route's extras carry, or null. */
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null)
            return null;
        extras.setClassLoader(CastDevice.class.getClassLoader());
        return extras.getParcelable(EXTRA_CAST_DEVICE);
    }

    public void putInBundle(Bundle bundle) {
        bundle.putParcelable(EXTRA_CAST_DEVICE, this);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getModelName() {
        return modelName;
    }

    public Inet4Address getIpAddress() {
        return ipAddress;
    }

    public int getServicePort() {
        return servicePort;
    }

    public boolean hasCapability(int capability) {
        return (capabilities & capability) == capability;
    }

    @Override
    public String toString() {
        return "\"" + friendlyName + "\" (" + deviceId + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(deviceId);
        out.writeString(friendlyName);
        out.writeString(modelName);
        out.writeByteArray(ipAddress.getAddress());
        out.writeInt(servicePort);
        out.writeInt(capabilities);
    }

    public static final Creator<CastDevice> CREATOR = new Creator<CastDevice>() {
        public CastDevice createFromParcel(Parcel in) {
            String id = in.readString();
            String name = in.readString();
            String model = in.readString();
            try {
                Inet4Address address = (Inet4Address) InetAddress.getByAddress(in.createByteArray());
                return new CastDevice(id, name, model, address, in.readInt(), in.readInt());
            } catch (UnknownHostException ex) {
                throw new IllegalArgumentException(ex);
            }
        }

        public CastDevice[] newArray(int size) {
            return new CastDevice[size];
        }
    };
}
