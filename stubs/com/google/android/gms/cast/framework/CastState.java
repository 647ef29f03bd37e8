// Stand-in for Google Play services' com.google.android.gms.cast.framework.CastState (served by no
// registry here): the states CastContext.getCastState reports.
package com.google.android.gms.cast.framework;

public final class CastState {

    /**
     * CONNECTING (3) of Play services is absent here.
     */
    public static final int NO_DEVICES_AVAILABLE = 1;
    public static final int NOT_CONNECTED = 2;
    public static final int CONNECTED = 4;

    private CastState() {
    }
}
