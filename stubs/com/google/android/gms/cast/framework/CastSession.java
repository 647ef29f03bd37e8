// Stand-in for Google Play services' com.google.android.gms.cast.framework.CastSession (served by no
// registry here): a session with a stand-in Cast device, whose RemoteMediaClient keeps the media
// status in memory.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {

    private final CastDevice castDevice;
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();

    CastSession(String sessionId, CastDevice castDevice) {
        super(sessionId);
        this.castDevice = castDevice;
    }

    public CastDevice getCastDevice() {
        return isConnected() ? castDevice : null;
    }

    /** The media client, or null once the session is no longer connected. */
    public RemoteMediaClient getRemoteMediaClient() {
        return isConnected() ? remoteMediaClient : null;
    }
}
