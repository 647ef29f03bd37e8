/*
 * Plays media on one Cast receiver behind the UpnpRenderer interface. Transport calls such as
 * setAVTransportURI, resume, pause, seek and stop are posted to the UI thread and turned into
 * RemoteMediaClient calls on the current CastSession. getCastSession finds that session, and when
 * the framework has none it reselects this service's route and registers sessionListener again.
 * When no connected session is ready, loadMedia sets pendingLoad, and the session listener runs
 * the load once a session starts or resumes. Receiver status and progress flow back through
 * remoteCallback and progressListener into the transport state, duration, mediaInfo and position
 * fields.
 */
package com.telleto.vivid.devices.cast;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.media.MediaRouter;

import com.telleto.AppLog;
import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.R;
import com.telleto.vivid.browse.QueueContainer;
import com.telleto.vivid.devices.ReverseConnectionHost;
import com.telleto.vivid.devices.UpnpRenderer;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.AdBreakInfo;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.ResultCallback;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jupnp.model.ModelUtil;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.model.TransportState;
import com.google.android.gms.cast.framework.SessionManagerListener;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.model.StorageMedium;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import org.jupnp.support.model.item.AudioItem;
import org.json.JSONObject;

public class CastTransportService extends UpnpRenderer implements ReverseConnectionHost {

    static final Logger log = Logger.getLogger(CastTransportService.class.getName());

    /**
     * Shared between the UI-thread commands and the session callbacks; getCastSession,
     * activateSession and onApplicationConnected all reassign it.
     */
    private CastSession castSession;
    private SessionManagerListener<CastSession> sessionListener;
    private CastContext castContext;
    /**
     * True while a load is waiting for a session; a session start or resume runs the load and
     * clears it, and setAVTransportURI clears it before loading afresh.
     */
    private boolean pendingLoad = false;
    /**
     * Router and route kept so activateSession can select this receiver again when no session
     * exists.
     */
    private MediaRouter router;
    private MediaRouter.RouteInfo routeInfo;

    /**
     * Added to the media client by each loadMedia call, and removed by tearDown and on disconnect.
     */
    private RemoteMediaClient.Listener remoteCallback = new RemoteMediaClient.Listener() {

        public void onStatusUpdated() {
            if (getCastSession() == null)
                return;
            if (getCastSession().getRemoteMediaClient() == null)
                return;
            MediaStatus status = getCastSession().getRemoteMediaClient().getMediaStatus();
            if (status == null)
                return;
            try {
                log.info("onStatusUpdated: " + status.toString());
                // Starts at STOPPED so a player state outside the cases below still reports
                // stopped; for example, BUFFERING becomes TRANSITIONING and IDLE becomes STOPPED.
                TransportState state = TransportState.STOPPED;

                log.info("Player State: " + status.getPlayerState());
                // player state codes reported by the receiver
                switch (status.getPlayerState()) {
                    case MediaStatus.PLAYER_STATE_UNKNOWN:
                        state = TransportState.NO_MEDIA_PRESENT;
                        break;
                    case MediaStatus.PLAYER_STATE_BUFFERING:
                        state = TransportState.TRANSITIONING;
                        break;
                    case MediaStatus.PLAYER_STATE_PAUSED:
                        state = TransportState.PAUSED_PLAYBACK;
                        break;
                    case MediaStatus.PLAYER_STATE_PLAYING:
                        state = TransportState.PLAYING;
                        break;
                    case MediaStatus.PLAYER_STATE_IDLE:
                        state = TransportState.STOPPED;
                        break;
                }
                setTransportState(state);
            } catch (Exception ex) {
                ex.printStackTrace();
                log.warning(ex.toString());
            }
        }

        @Override
        public void onMetadataUpdated() {
            if (getCastSession() == null)
                return;
            if (getCastSession().getRemoteMediaClient() == null)
                return;
            MediaInfo mediaInfo = getCastSession().getRemoteMediaClient().getMediaInfo();
            if (mediaInfo==null)
                return;
            // The division is on a long before it becomes a double, so the duration is truncated
            // to whole seconds: 125400 ms gives 125.0.
            double duration = mediaInfo.getStreamDuration()/1000;
            // The base mediaInfo is rebuilt only when none exists yet, when its URI differs from
            // currentUri, or when the duration has changed.
            if (CastTransportService.this.mediaInfo!=null
                    && CastTransportService.this.mediaInfo.getCurrentURI().equals(currentUri)
                    && duration==CastTransportService.this.duration)
                return;
            CastTransportService.this.duration = duration;
            // The track count is 1 when there is a current URI and 0 otherwise, and the duration
            // is given as an hours:minutes:seconds string.
            CastTransportService.this.mediaInfo = new org.jupnp.support.model.MediaInfo(currentUri, currentMetadata, new UnsignedIntegerFourBytes(currentUri==null?0:1), ModelUtil.toTimeString((long)CastTransportService.this.duration), StorageMedium.NETWORK);
        }

        // Queue, preload, request and ad-break events are ignored.
        @Override
        public void onQueueStatusUpdated() {

        }

        @Override
        public void onPreloadStatusUpdated() {

        }

        @Override
        public void onSendingRemoteMediaRequest() {

        }

        @Override
        public void onAdBreakStatusUpdated() {

        }
    };

    private RemoteMediaClient.ProgressListener progressListener = new RemoteMediaClient.ProgressListener() {
        public void onProgressUpdated(long progressMs, long durationMs) {
            // Keeps whole seconds only, so 61500 ms gives 61; the duration argument is ignored
            // because duration comes from metadata updates.
            CastTransportService.this.position = progressMs/1000;
        }
    };

    private RemoteMediaClient.ParseAdsInfoCallback adsInfoCallback = new RemoteMediaClient.ParseAdsInfoCallback() {

        public boolean parseIsPlayingAdFromMediaStatus(MediaStatus status) {
            return false;
        }

        public List<AdBreakInfo> parseAdBreaksFromMediaStatus(MediaStatus status) {
            return null;
        }
    };

    /**
     * Both callers pass true for both flags; cast decides whether the headers XML and the
     * unproxied URL go into the custom data.
     */
    private void loadMedia(final boolean autoPlay, final boolean cast) {

        try {

            // With no connected session, the load is marked pending, the session is fetched again,
            // and the check is repeated; if it still fails, onApplicationConnected runs the load
            // later.
            if (isSessionUnavailable()) {
                pendingLoad = true;
                castSession = getCastSession();
                if (isSessionUnavailable())
                    return;
            }

            final RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
            if (remoteMediaClient == null)
                return;
            remoteMediaClient.addListener(remoteCallback);
            // Progress callbacks come about every 3000 ms, so position changes in steps of about
            // three seconds.
            remoteMediaClient.addProgressListener(progressListener, 3000);

            // The listeners are attached even when there is nothing to load, so status is still
            // tracked.
            if (currentItem == null)
                return;

            String creator = currentItem.getCreator();
            String contentType = currentItem.getFirstResource().getProtocolInfo().getContentFormat();
            String imageUrl = MediaUtils.getThumbnailUrl(currentItem);
            // The default is buffered movie content; streams are sent as the photo category, audio
            // items as music tracks, and other items are checked for a playlist URI.
            int streamType = MediaInfo.STREAM_TYPE_BUFFERED;
            int contentCategory = MediaMetadata.MEDIA_TYPE_MOVIE;

            if (isStream) {
                streamType = MediaInfo.STREAM_TYPE_BUFFERED;
                contentCategory = MediaMetadata.MEDIA_TYPE_PHOTO;
            } else if (AudioItem.class.isAssignableFrom(currentItem.getClass())) {
                contentCategory = MediaMetadata.MEDIA_TYPE_MUSIC_TRACK;
                streamType = MediaInfo.STREAM_TYPE_BUFFERED;
            } else {
                // Any other URI containing m3u is sent as a live stream with the HLS MIME type,
                // replacing the resource's own format.
                if (currentUri.contains("m3u")) {
                    streamType = MediaInfo.STREAM_TYPE_LIVE;
                    contentType = "application/x-mpegURL";
                }
            }

            MediaMetadata metadata = new MediaMetadata(contentCategory);
            metadata.putString(MediaMetadata.KEY_TITLE, currentItem.getTitle());
            if (!MediaUtils.isEmpty(creator))
                metadata.putString(MediaMetadata.KEY_ARTIST, creator);
            if (!MediaUtils.isEmpty(imageUrl))
                metadata.addImage(new WebImage(Uri.parse(imageUrl)));

            log.info("media Format: " + contentType);

            // Sent with the load request: the volume field under durationLimit and three localized
            // strings, plus the headers XML and the URL from fromProxyUrl when they are non-empty
            // and cast is true.
            JSONObject customData = new JSONObject();
            customData.put("durationLimit", volume);
            customData.put("messageTitle", context.getString(R.string.limit_duration_title));
            customData.put("messageText", context.getString(R.string.limit_duration_description));
            customData.put("contact", context.getString(R.string.contact));

            String headersXml = MediaUtils.getMetadataXml(currentItem);
            if (!MediaUtils.isEmpty(headersXml) && cast)
                customData.put("headers", headersXml);

            String realUrl = QueueContainer.getInstance().fromProxyUrl(currentUri, null);
            if (!MediaUtils.isEmpty(realUrl) && cast) {
                customData.put("realUrl", realUrl);
            }

            MediaInfo mediaInfo = new MediaInfo.Builder(currentUri)
                    .setContentType(contentType)
                    .setStreamType(streamType)
                    .setMetadata(metadata)
                    .setCustomData(customData).build();

                // The result comes back on a callback later; a failure becomes a CUSTOM transport
                // state carrying the receiver's status message, or its status code when there is
                // no message.
                remoteMediaClient.load(mediaInfo, autoPlay, 0).setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
                    @Override public void onResult(RemoteMediaClient.MediaChannelResult result) {
                        try {
                            AppLog.logMessage("CastTransport", "Remote Meida Client load failed: " + currentUri);
                            if (result.getStatus().isSuccess())
                                return;

                            TransportState state = TransportState.CUSTOM;
                            String msg = result.getStatus().getStatusMessage();
                            if (msg!=null)
                                state.setValue(msg);
                            else
                                state.setValue("Loading failed with error code: " + result.getStatus().getStatusCode());

                            // The failure state is shown only if the receiver still holds this
                            // same URI, so a failed older load does not override a newer item.
                            if (castSession.getRemoteMediaClient() != null && castSession.getRemoteMediaClient().getMediaInfo() != null &&
                                    castSession.getRemoteMediaClient().getMediaInfo().getContentId().contentEquals(currentUri)) {
                                setTransportState(state);
                            }
                        } catch (Exception ex) {
                            log.severe("Load failed - updating transport state failed." + ex.getMessage());
                        }
                    }
                });

        } catch (Exception ex) {
            // Any exception while building or sending the request, such as an item with no
            // resource, is reported as a CUSTOM state with the exception message.
            TransportState state = TransportState.CUSTOM;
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
        // With no session or media client, only sessionListener is detached.
        if (castSession != null && castSession.getRemoteMediaClient() != null) {
            castSession.getRemoteMediaClient().removeProgressListener(progressListener);
            castSession.getRemoteMediaClient().removeListener(remoteCallback);
        }
        // The Cast session itself is left running; only this service's listeners are detached.
        if (castContext != null)
            castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
        log.info("Cast connection closed.");
    }

    // Returns the current cast session, activating the route again when there is none.
    private CastSession getCastSession() {

        // The shared context is fetched on first use, and a null result makes this method return
        // null.
        if (castContext == null)
            castContext = CastContext.getSharedInstance(context);
        if (castContext==null) {
            log.severe("Failed to create cast context");
            return null;
        }
        // May return null. In that case activateSession runs, which selects the route again and
        // registers sessionListener again.
        castSession = castContext.getSessionManager().getCurrentCastSession();

        if (castSession==null) {
            log.info("Again Activating");
            if (!activateSession())
                log.severe("Activating failure.");
        }
        // May still be null, because activateSession only reads the current session again after
        // selecting the route.
        return castSession;
    }

    @SuppressWarnings("unused")
    private void createSessionListener() {
        // Built once by the constructor. Start failure, end and resume failure go to
        // onApplicationDisconnected, start and resume go to onApplicationConnected, and the
        // remaining events do nothing.
        sessionListener = new SessionManagerListener() {

            public void onSessionEnding(CastSession session) {
            }

            public void onSessionStartFailed(CastSession session, int errorCode) {
                onApplicationDisconnected();
            }

            public void onSessionEnded(CastSession session, int i) {
                onApplicationDisconnected();
            }

            public void onSessionResumeFailed(CastSession session, int errorCode) {
                onApplicationDisconnected();
            }

            private void onApplicationDisconnected() {
                log.info("onApplicationDisconnected");
                // Reports STOPPED and detaches the listeners from the old session's client, but
                // keeps castSession as it was.
                setTransportState(TransportState.STOPPED);
                if (castSession != null && castSession.getRemoteMediaClient() != null) {
                    castSession.getRemoteMediaClient().removeProgressListener(progressListener);
                    castSession.getRemoteMediaClient().removeListener(remoteCallback);
                }
            }

            public void onSessionStarted(CastSession session, String sessionId) {
                onApplicationConnected(session);
            }

            public void onSessionStarting(CastSession session) {
            }

            public void onSessionResuming(CastSession session, String sessionId) {
            }

            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                onApplicationConnected(session);
            }

            public void onSessionSuspended(CastSession session, int errorCode) {
            }

            private void onApplicationConnected(CastSession session) {
                log.info("onApplicationConnected");
                // The session from the callback replaces castSession; if it has no media client
                // yet, a pending load stays pending.
                castSession = session;
                if (castSession != null) {
                    if (castSession.getRemoteMediaClient()==null)
                        return;

                    // The deferred load runs with autoplay on, and the flag is cleared once the
                    // call returns.
                    if (pendingLoad) {
                        loadMedia(true, true);
                        pendingLoad = false;
                    }
                }
            }

            // listener callbacks forward to the session-typed handlers above
            @Override
            public void onSessionStarting(Session session) {
                onSessionStarting((CastSession) session);
            }

            @Override
            public void onSessionSuspended(Session session, int errorCode) {
                onSessionSuspended((CastSession) session, errorCode);
            }

            @Override
            public void onSessionResuming(Session session, String sessionId) {
                onSessionResuming((CastSession) session, sessionId);
            }

            @Override
            public void onSessionResumed(Session session, boolean wasSuspended) {
                onSessionResumed((CastSession) session, wasSuspended);
            }

            @Override
            public void onSessionEnding(Session session) {
                onSessionEnding((CastSession) session);
            }

            @Override
            public void onSessionStartFailed(Session session, int errorCode) {
                onSessionStartFailed((CastSession) session, errorCode);
            }

            @Override
            public void onSessionStarted(Session session, String sessionId) {
                onSessionStarted((CastSession) session, sessionId);
            }

            @Override
            public void onSessionEnded(Session session, int errorCode) {
                onSessionEnded((CastSession) session, errorCode);
            }

            @Override
            public void onSessionResumeFailed(Session session, int errorCode) {
                onSessionResumeFailed((CastSession) session, errorCode);
            }

        };
    }

    @Override
    public boolean activate() {
        log.info("Activating");
        // Cleared at once and set to true when the UI thread reaches the posted runnable, so the
        // next session start or resume loads the current item.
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
        // A playing or paused receiver keeps its connection; any other state tears down the
        // listeners. Either way the method returns true.
        if (transportState == TransportState.PAUSED_PLAYBACK || transportState == TransportState.PLAYING)
            return true;
        tearDown();
        return true;
    }

    @Override
    public boolean canHandle(String uri) {
        // Accepts every URI except those that isHls recognizes.
        return !isHls(uri);
    }
    @Override
    public boolean supportsPlaybackControl() {
        return true;
    }

    /**
     * Speed changes are not supported and do nothing.
     */
    @Override
    public void speedUp() {}
    @Override
    public void slowDown() {}

    @Override
    public void resume() {
        log.info("Play");
            ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {
                // Read on the UI thread, after the load that setAVTransportURI queued there; the base
                // resume clears it.
                boolean loading = transitioning;
                CastTransportService.super.resume();
                // Skipped while a load queued by setAVTransportURI is in progress, since that load
                // already starts with autoplay.
                if (!loading) try {
                    activateSession();
                    if (getCastSession()==null
                            || getCastSession().getRemoteMediaClient()==null) {
                        return;
                    }

                    // togglePlayback flips the receiver between play and pause, so resume and
                    // pause each switch its current state.
                    getCastSession().getRemoteMediaClient().togglePlayback();

                } catch (Exception ex) {
                    log.severe("Failed to send play command: " + ex.getMessage());
                    AppLog.logException("CastTransport", ex);
                }

            }
        });
    }

    @Override
    public PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        return super.getPositionInfo(instanceId);
    }

    /**
     * Always reports a live renderer.
     */
    @Override
    public boolean isLive() {
        return true;
    }

    /**
     * The device is used only for logging here; the router and route are kept for reselection, and
     * the CastContext is not fetched until getCastSession first runs.
     */
    @SuppressWarnings("unused")
    public CastTransportService(CastDevice device, Context context, MediaRouter router, MediaRouter.RouteInfo routeInfo) {

        super(context);

        // The logger is static, so this silences info logging for every instance, including the
        // next line.
        log.setLevel(Level.SEVERE);
        log.info("Creating service for " + device.getFriendlyName());
        this.router = router;
        this.routeInfo = routeInfo;
        createSessionListener();

    }

    /**
     * True unless the context exists, the cast state is CONNECTED, and a session with a device is
     * held; it never fetches the context itself, so it is true before getCastSession first runs.
     */
    boolean isSessionUnavailable() {
        return castContext == null
                || castContext.getCastState() != CastState.CONNECTED
                || castSession == null
                || castSession.getCastDevice() == null;
    }

    boolean activateSession() {

        // Selecting the route asks the framework to connect to this receiver, and the current
        // session read right after may still be null.
        if (this.routeInfo!=null)
            router.selectRoute(routeInfo);

        // Requires castContext to be set: resume calls this before getCastSession, so a null
        // context throws into resume's catch.
        castSession = castContext.getSessionManager().getCurrentCastSession();
        if (castSession == null) {
            log.severe("Failed to create session");
        }

        // Adds sessionListener once, taking off an earlier registration first. The method always
        // returns true, whether or not a session was found.
        castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
        castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);

        return true;
    }

    @Override
    public void pause(final UnsignedIntegerFourBytes instanceId) {
        log.info("Pause");
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (getCastSession()!=null
                            && getCastSession().getRemoteMediaClient()!=null) {
                        getCastSession().getRemoteMediaClient().togglePlayback();
                    }
                    CastTransportService.super.pause(instanceId);
                } catch (Exception ex) {
                    log.warning("Failed to send pause command: " + ex.getMessage());
                }
            }
        });
        // Runs on the calling thread right away, before the posted toggle, so the state reads
        // paused without waiting for the receiver; a later status update may replace it.
        setTransportState(TransportState.PAUSED_PLAYBACK);
    }

    @Override
    public void seek(UnsignedIntegerFourBytes instanceId, String unit, final String target) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (getCastSession() == null
                            || getCastSession().getRemoteMediaClient() == null) {
                        return;
                    }

                    // The target time string is turned into seconds and then milliseconds; for
                    // example, 00:01:30 gives 90 and then 90000. The unit argument is not used.
                    getCastSession().getRemoteMediaClient().seek(ModelUtil.fromTimeString(target)*1000);
                } catch (Exception ex) {
                    log.warning("Failed to send play command");
                }
            }
        });
    }

    @Override
    public void setAVTransportURI(
            final UnsignedIntegerFourBytes instanceId, final String uri, final String metadata) {
        log.info("setAVTransportURI");
        log.info("currentURI: " + uri);

        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // The base class takes the new URI and metadata first, and loadMedia reads
                    // them from there.
                    CastTransportService.super.setAVTransportURI(instanceId, uri, metadata);

                    // Set before loading so that a resume queued after this runnable sees a load
                    // in progress and does not toggle playback.
                    transitioning = true;
                    // Cleared so that only a deferral inside this loadMedia call can make the next
                    // session connect load again.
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
    public void stop(final UnsignedIntegerFourBytes instanceId) {
        log.info("Stop");
        ((Activity) context).runOnUiThread(new Runnable() {

            public void run() {
                try {
                    if (getCastSession()!=null
                            && getCastSession().getRemoteMediaClient()!=null) {
                        // Stops the media on the receiver; the session and listeners stay in
                        // place.
                        getCastSession().getRemoteMediaClient().stop();
                    }
                    CastTransportService.super.stop(instanceId);
                } catch (Exception ex) {
                    log.warning("Failed to send stop command");
                }
            }
        });
    }

}
