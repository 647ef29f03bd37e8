// Stand-in for Google Play services' com.google.android.gms.cast.framework.Session (served by no
// registry here): a session with the device of a selected route.
package com.google.android.gms.cast.framework;

public abstract class Session {

    private final String sessionId;
    private volatile boolean connected;

    /**
     * Play services' constructor also takes a context and route category.
     */
    protected Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final boolean isConnected() {
        return connected;
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }
}
