package com.telleto.vivid.devices.cast;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.c.g;

import com.telleto.AppLog;
import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.R;
import com.telleto.vivid.browse.QueueContainer;
import com.telleto.vivid.devices.ReverseConnectionHost;
import com.telleto.vivid.devices.UpnpRenderer;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.b_2;
import com.google.android.gms.cast.framework.c_2;
import com.google.android.gms.cast.framework.media.f;
import com.google.android.gms.cast.k;
import com.google.android.gms.common.api.j;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.b.a.d.f_2;
import org.b.a.d.h.ag;
import org.b.a.g.e.aa;
import org.b.a.g.e.i;
import org.b.a.g.e.m;
import org.b.a.g.e.w;
import org.json.JSONObject;

/**
 * Renderer that forwards UPnP transport commands to a cast session. Commands hop to the UI thread
 * through context, so context must be an Activity.
 */
public class CastTransportService extends UpnpRenderer implements ReverseConnectionHost {

    static final Logger log = Logger.getLogger(CastTransportService.class.getName());

    private c_2 castSession;
    private com.google.android.gms.cast.framework.i<c_2> sessionListener;
    private com.google.android.gms.cast.framework.a_2 castContext;
    /**
     * Set when a load is requested while no session is connected. onApplicationConnected replays
     * the load and clears the flag.
     */
    private boolean pendingLoad = false;
    private g router;
    private g.g_2 routeInfo;

    private f.a_2 remoteCallback = new f.a_2() {

        public void a() {
            if (getCastSession() == null)
                return;
            if (getCastSession().a() == null)
                return;
            k status = getCastSession().a().h();
            if (status == null)
                return;
            try {
                log.info("onStatusUpdated: " + status.toString());
                aa state = aa.STOPPED;

                log.info("Player State: " + status.b());
                // player state codes reported by the receiver
                switch (status.b()) {
                    case 0:
                        state = aa.NO_MEDIA_PRESENT;
                        break;
                    case 4:
                        state = aa.TRANSITIONING;
                        break;
                    case 3:
                        state = aa.PAUSED_PLAYBACK;
                        break;
                    case 2:
                        state = aa.PLAYING;
                        break;
                    case 1:
                        state = aa.STOPPED;
                        break;
                }
                setTransportState(state);
            } catch (Exception ex) {
                ex.printStackTrace();
                log.warning(ex.toString());
            }
        }

        @Override
        public void b() {
            if (getCastSession() == null)
                return;
            if (getCastSession().a() == null)
                return;
            MediaInfo mediaInfo = getCastSession().a().i();
            if (mediaInfo==null)
                return;
            // Converted with the same factor of 1000 as seek and the progress listener. For
            // example, 215000 becomes 215.
            double duration = mediaInfo.e()/1000;
            // mediaInfo and duration are rebuilt only when the URI or the duration has changed
            // since the last status.
            if (CastTransportService.this.mediaInfo!=null
                    && CastTransportService.this.mediaInfo.getCurrentURI().equals(currentUri)
                    && duration==CastTransportService.this.duration)
                return;
            CastTransportService.this.duration = duration;
            CastTransportService.this.mediaInfo = new i(currentUri, currentMetadata, new ag(currentUri==null?0:1), f_2.toTimeString((long)CastTransportService.this.duration), w.NETWORK);
        }

        @Override
        public void c() {

        }

        @Override
        public void d() {

        }

        @Override
        public void e() {

        }

        @Override
        public void f() {

        }
    };

    private f.d progressListener = new f.d() {
        public void a(long l, long l1) {
            // Divides by 1000, the inverse of the factor seek multiplies by.
            CastTransportService.this.position = l/1000;
        }
    };

    private f.c_2 mediaListener = new f.c_2() {

        public boolean a(k status) {
            return false;
        }

        public List<b_2> b(k status) {
            return null;
        }
    };

    /**
     * With no connected session, this marks the load as pending and retries once through
     * getCastSession, which may reactivate the route. If that still fails, the load waits for
     * onApplicationConnected.
     */
    private void loadMedia(final boolean autoPlay, final boolean cast) {

        try {

            if (isSessionUnavailable()) {
                pendingLoad = true;
                castSession = getCastSession();
                if (isSessionUnavailable())
                    return;
            }

            final f remoteMediaClient = castSession.a();
            if (remoteMediaClient == null)
                return;
            // Listeners are attached on every load, before the currentItem check. tearDown and the
            // disconnect handler detach them.
            remoteMediaClient.a(remoteCallback);
            remoteMediaClient.a(progressListener, 3000);

            if (currentItem == null)
                return;

            String creator = currentItem.getCreator();
            String contentType = currentItem.getFirstResource().getProtocolInfo().getContentFormat();
            String imageUrl = MediaUtils.getThumbnailUrl(currentItem);
            // stream type: 1 buffered, 2 live; metadata type: 1 movie, 3 music track, 4 photo
            int streamType = 1;
            int contentCategory = 1;

            if (isStream) {
                streamType = 1;
                contentCategory = 4;
            } else if (org.b.a.g.e.c.c_2.class.isAssignableFrom(currentItem.getClass())) {
                contentCategory = 3;
                streamType = 1;
            } else {
                // Substring match, so ".m3u8" also qualifies. This overrides the resource's
                // content format, and only for items that are neither streams nor music tracks.
                if (currentUri.contains("m3u")) {
                    streamType = 2;
                    contentType = "application/x-mpegURL";
                }
            }

            com.google.android.gms.cast.i metadata = new com.google.android.gms.cast.i(contentCategory);
            metadata.a("com.google.android.gms.cast.metadata.TITLE", currentItem.getTitle());
            if (!MediaUtils.isEmpty(creator))
                metadata.a("com.google.android.gms.cast.metadata.ARTIST", creator);
            if (!MediaUtils.isEmpty(imageUrl))
                metadata.a(new com.google.android.gms.common.a.a_2(Uri.parse(imageUrl)));

            log.info("media Format: " + contentType);

            JSONObject customData = new JSONObject();
            customData.put("durationLimit", volume);
            customData.put("messageTitle", context.getString(R.string.limit_duration_title));
            customData.put("messageText", context.getString(R.string.limit_duration_description));
            customData.put("contact", context.getString(R.string.contact));

            String headersXml = MediaUtils.getMetadataXml((org.b.a.g.e.f) currentItem);
            // Headers and realUrl are sent only when cast is true. Both calls in this class pass
            // true.
            if (!MediaUtils.isEmpty(headersXml) && cast)
                customData.put("headers", headersXml);

            String realUrl = QueueContainer.getInstance().fromProxyUrl(currentUri, null);
            if (!MediaUtils.isEmpty(realUrl) && cast) {
                customData.put("realUrl", realUrl);
            }

            MediaInfo mediaInfo = new MediaInfo.a_2(currentUri)
                    .a(contentType)
                    .a(streamType)
                    .a(metadata)
                    .a(customData).a();

                // Start position 0, so every load plays from the beginning. The "load failed"
                // message is logged for every result, successful ones included.
                remoteMediaClient.a(mediaInfo, autoPlay, 0).a(new j<f.b_2>() {
                    @Override public void a(f.b_2 result) {
                        try {
                            AppLog.logMessage("CastTransport", "Remote Meida Client load failed: " + currentUri);
                            if (result.p_().c())
                                return;

                            aa state = aa.CUSTOM;
                            String msg = result.p_().b();
                            if (msg!=null)
                                state.setValue(msg);
                            else
                                state.setValue("Loading failed with error code: " + result.p_().d());

                            // The error state is applied only if the receiver's current media is
                            // still currentUri. A late failure of an older load therefore cannot
                            // overwrite the state of a newer one.
                            if (castSession.a() != null && castSession.a().i() != null &&
                                    castSession.a().i().a().contentEquals(currentUri)) {
                                setTransportState(state);
                            }
                        } catch (Exception ex) {
                            log.severe("Load failed - updating transport state failed." + ex.getMessage());
                        }
                    }
                });

        } catch (Exception ex) {
            // Any exception while building or sending the request becomes a CUSTOM transport state
            // carrying the message.
            aa state = aa.CUSTOM;
            String msg = "Failed to load media: " + ex.getMessage();
            state.setValue(msg);
            setTransportState(state);

            log.warning(msg);
        }
    }

    /**
     * Tears down the connection to the receiver
     */
    private void tearDown() {
        log.info("Tearing down");
        // With no session or media client, nothing is detached and sessionListener stays
        // registered.
        if (castSession != null && castSession.a() != null) {
            castSession.a().a(progressListener);
            castSession.a().b(remoteCallback);
            castContext.b().b(sessionListener, c_2.class);
        }
        log.info("Cast connection closed.");
    }

    // Returns the current cast session, activating the route again when there is none.
    private c_2 getCastSession() {

        if (castContext == null)
            castContext = com.google.android.gms.cast.framework.a_2.a(context);
        if (castContext==null) {
            log.severe("Failed to create cast context");
            return null;
        }
        // May return null. In that case activateSession runs, which selects the route again and
        // adds sessionListener once more.
        castSession = castContext.b().b();

        if (castSession==null) {
            log.info("Again Activating");
            if (!activateSession())
                log.severe("Activating failure.");
        }
        return castSession;
    }

    @SuppressWarnings("unused")
    private void createSessionListener() {
        // Created once in the constructor. activateSession registers it.
        sessionListener = new com.google.android.gms.cast.framework.i() {

            public void onSessionEnding(c_2 session) {
            }

            public void onSessionStartFailed(c_2 session, int errorCode) {
                onApplicationDisconnected();
            }

            public void onSessionEnded(c_2 session, int i) {
                onApplicationDisconnected();
            }

            public void onSessionResumeFailed(c_2 session, int errorCode) {
                onApplicationDisconnected();
            }

            private void onApplicationDisconnected() {
                log.info("onApplicationDisconnected");
                setTransportState(aa.STOPPED);
                // castSession is left set. Only the progress and status listeners are detached.
                if (castSession != null && castSession.a() != null) {
                    castSession.a().a(progressListener);
                    castSession.a().b(remoteCallback);
                }
            }

            public void onSessionStarted(c_2 session, String sessionId) {
                onApplicationConnected(session);
            }

            public void onSessionStarting(c_2 session) {
            }

            public void onSessionResuming(c_2 session, String sessionId) {
            }

            public void onSessionResumed(c_2 session, boolean wasSuspended) {
                onApplicationConnected(session);
            }

            public void onSessionSuspended(c_2 session, int errorCode) {
            }

            private void onApplicationConnected(c_2 session) {
                log.info("onApplicationConnected");
                castSession = session;
                if (castSession != null) {
                    // Without a media client, pendingLoad stays set so a later connect can replay
                    // the load.
                    if (castSession.a()==null)
                        return;

                    if (pendingLoad) {
                        loadMedia(true, true);
                        // Cleared after loadMedia returns, so any pendingLoad set inside that call
                        // is discarded.
                        pendingLoad = false;
                    }
                }
            }

            // listener callbacks forward to the session-typed handlers above
            @Override
            public void a(com.google.android.gms.cast.framework.g session) {
                onSessionStarting((c_2) session);
            }

            @Override
            public void a(com.google.android.gms.cast.framework.g session, int errorCode) {
                onSessionSuspended((c_2) session, errorCode);
            }

            @Override
            public void a(com.google.android.gms.cast.framework.g session, String sessionId) {
                onSessionResuming((c_2) session, sessionId);
            }

            @Override
            public void a(com.google.android.gms.cast.framework.g session, boolean wasSuspended) {
                onSessionResumed((c_2) session, wasSuspended);
            }

            @Override
            public void b(com.google.android.gms.cast.framework.g session) {
                onSessionEnding((c_2) session);
            }

            @Override
            public void b(com.google.android.gms.cast.framework.g session, int errorCode) {
                onSessionStartFailed((c_2) session, errorCode);
            }

            @Override
            public void b(com.google.android.gms.cast.framework.g session, String sessionId) {
                onSessionStarted((c_2) session, sessionId);
            }

            @Override
            public void c(com.google.android.gms.cast.framework.g session, int errorCode) {
                onSessionEnded((c_2) session, errorCode);
            }

            @Override
            public void d(com.google.android.gms.cast.framework.g session, int errorCode) {
                onSessionResumeFailed((c_2) session, errorCode);
            }

        };
    }

    @Override
    public boolean activate() {
        log.info("Activating");
        // Cleared immediately, then set on the UI thread. The next session connect therefore loads
        // the current media.
        pendingLoad = false;
        ((Activity)context).runOnUiThread (new Runnable() {
            public void run() {
                pendingLoad = true;
            }
        });
        return true;
    }

    @Override
    public boolean deactivate() {
        log.info("Deactivating");
        // While playing or paused, the session and listeners are kept. Any other state tears them
        // down.
        if (transportState == aa.PAUSED_PLAYBACK || transportState == aa.PLAYING)
            return true;
        tearDown();
        return true;
    }

    @Override
    public boolean canPlay(String uri) {
        return !isHls(uri);
    }
    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void speedUp() {}
    @Override
    public void slowDown() {}

    @Override
    public void resume() {
        log.info("Play");
        // transitioning is set by setAVTransportURI, whose load already auto-plays. The play
        // command is skipped once for that load.
        if (!transitioning)
            ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    activateSession();
                    if (getCastSession()==null
                            || getCastSession().a()==null) {
                        return;
                    }

                    getCastSession().a().r();

                } catch (Exception ex) {
                    log.severe("Failed to send play command: " + ex.getMessage());
                    AppLog.logException("CastTransport", ex);
                }

            }
        });
        // Cleared on the caller's thread right away, while any queued play command runs later.
        transitioning = false;
        super.resume();
    }

    @Override
    public m getPositionInfo(ag instanceId) {
        return super.getPositionInfo(instanceId);
    }

    @Override
    public boolean isLive() {
        return true;
    }

    @SuppressWarnings("unused")
    public CastTransportService(CastDevice device, Context context, g router, g.g_2 routeInfo) {

        super(context);

        // Resets the shared static logger to SEVERE on every construction, which hides the info
        // line that follows.
        log.setLevel(Level.SEVERE);
        log.info("Creating service for " + device.c());
        this.router = router;
        this.routeInfo = routeInfo;
        createSessionListener();

    }

    boolean isSessionUnavailable() {
        // 4 is the connected cast state
        boolean unavail = castContext == null
                || castContext.d() != 4
                || castSession == null
                || castSession.b() == null;
        return unavail;
    }

    boolean activateSession() {

        // Selects the route first when one was given. castContext must already be non-null here.
        if (this.routeInfo!=null)
            router.a(routeInfo);

        castSession = castContext.b().b();
        if (castSession == null) {
            log.severe("Failed to create session");
        }

        // Adds sessionListener on every call. The method always returns true, whether or not a
        // session was found.
        castContext.b().a(sessionListener, c_2.class);

        return true;
    }

    @Override
    public void pause(final ag instanceId) {
        log.info("Pause");
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (getCastSession()!=null
                            && getCastSession().a()!=null) {
                        getCastSession().a().r();
                    }
                    CastTransportService.super.pause(instanceId);
                } catch (Exception ex) {
                    log.warning("Failed to send pause command: " + ex.getMessage());
                }
            }
        });
        // Set immediately on the caller's thread, before the queued pause command reaches the
        // receiver.
        setTransportState(aa.PAUSED_PLAYBACK);
    }

    @Override
    public void seek(ag instanceId, String unit, final String target) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (getCastSession() == null
                            || getCastSession().a() == null) {
                        return;
                    }

                    // The parsed target is multiplied by 1000, matching the division by 1000 in
                    // the progress listener.
                    getCastSession().a().a(f_2.fromTimeString(target)*1000);
                } catch (Exception ex) {
                    log.warning("Failed to send play command");
                }
            }
        });
    }

    @Override
    public void setAVTransportURI(
            final ag instanceId, final String uri, final String metadata) {
        log.info("setAVTransportURI");
        log.info("currentURI: " + uri);

        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    CastTransportService.super.setAVTransportURI(instanceId, uri, metadata);

                    // Marks the auto-played load so the next resume sends no extra play. It also
                    // clears pendingLoad so that only this load runs.
                    transitioning = true;
                    pendingLoad = false;
                    loadMedia(true, true);
                    log.info("setAVTransportURI succeeded");

                } catch (Exception ex) {
                    log.info("setAVTransportURI failed: " + ex.getMessage());
                    AppLog.logException("CastDeviceFinder", ex);
                }
            }
        });

    }

    @Override
    public void stop(final ag instanceId) {
        log.info("Stop");
        ((Activity) context).runOnUiThread(new Runnable() {

            public void run() {
                try {
                    if (getCastSession()!=null
                            && getCastSession().a()!=null) {
                        getCastSession().a().c();
                    }
                    CastTransportService.super.stop(instanceId);
                } catch (Exception ex) {
                    log.warning("Failed to send stop command");
                }
            }
        });
    }

}
