// Stand-in for Google Play services' com.google.android.gms.cast.framework.media.RemoteMediaClient
// (served by no registry here). The Cast device is not rebuilt: the client keeps the device's media
// status in memory (load gives PLAYING, or PAUSED without autoplay, with the MediaInfo given; pause,
// play, seek and stop change it) and tells its listeners at once of each change; progress listeners
// are told the position on each change, not on a timer. Each request succeeds at once, but for
// play, pause and seek with no media loaded.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.AdBreakInfo;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteMediaClient {

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    public interface ParseAdsInfoCallback {
        boolean parseIsPlayingAdFromMediaStatus(MediaStatus mediaStatus);

        List<AdBreakInfo> parseAdBreaksFromMediaStatus(MediaStatus mediaStatus);
    }

    public interface MediaChannelResult extends Result {
    }

    private static final int ERROR = 13;

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<ProgressListener> progressListeners = new CopyOnWriteArrayList<>();
    private volatile MediaStatus mediaStatus;

    public void addListener(Listener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** The period is not kept: listeners are told on each change of the status. */
    public boolean addProgressListener(ProgressListener listener, long periodMs) {
        if (listener == null || progressListeners.contains(listener))
            return false;
        progressListeners.add(listener);
        return true;
    }

    public void removeProgressListener(ProgressListener listener) {
        progressListeners.remove(listener);
    }

    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    public MediaInfo getMediaInfo() {
        MediaStatus status = mediaStatus;
        return status == null ? null : status.getMediaInfo();
    }

    public PendingResult<MediaChannelResult> load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        mediaStatus = new MediaStatus(mediaInfo,
                autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, playPosition);
        for (Listener listener : listeners)
            listener.onMetadataUpdated();
        return changed(null);
    }

    public PendingResult<MediaChannelResult> play() {
        return update(MediaStatus.PLAYER_STATE_PLAYING, -1);
    }

    public PendingResult<MediaChannelResult> pause() {
        return update(MediaStatus.PLAYER_STATE_PAUSED, -1);
    }

    public void togglePlayback() {
        MediaStatus status = mediaStatus;
        if (status != null && status.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING)
            pause();
        else
            play();
    }

    public PendingResult<MediaChannelResult> seek(long position) {
        return update(-1, position);
    }

    public PendingResult<MediaChannelResult> stop() {
        MediaStatus status = mediaStatus;
        if (status != null)
            mediaStatus = new MediaStatus(status.getMediaInfo(), MediaStatus.PLAYER_STATE_IDLE, status.getStreamPosition());
        return changed(null);
    }

    /** A new player state and/or position (-1: unchanged) of the loaded media. */
    private PendingResult<MediaChannelResult> update(int playerState, long position) {
        MediaStatus status = mediaStatus;
        if (status == null || status.getMediaInfo() == null)
            return changed(new Status(ERROR, "No media loaded"));
        mediaStatus = new MediaStatus(status.getMediaInfo(),
                playerState < 0 ? status.getPlayerState() : playerState,
                position < 0 ? status.getStreamPosition() : position);
        return changed(null);
    }

    /** Tells the listeners of the new status (unless the request failed) and returns the result. */
    private PendingResult<MediaChannelResult> changed(Status failure) {
        MediaStatus status = mediaStatus;
        if (failure == null && status != null) {
            for (Listener listener : listeners)
                listener.onStatusUpdated();
            long duration = status.getMediaInfo() == null ? MediaInfo.UNKNOWN_DURATION : status.getMediaInfo().getStreamDuration();
            for (ProgressListener listener : progressListeners)
                listener.onProgressUpdated(status.getStreamPosition(), duration);
        }
        final Status result = failure != null ? failure : new Status(0);
        final MediaChannelResult channelResult = () -> result;
        return new PendingResult<MediaChannelResult>() {
            @Override
            public MediaChannelResult await() {
                // Returns at once on any thread, whereas Play services' await blocks until the
                // receiver answers and refuses to run on the main thread.
                return channelResult;
            }

            @Override
            public void setResultCallback(ResultCallback<? super MediaChannelResult> callback) {
                // The callback runs inside this call, on the caller's thread, whereas Play
                // services posts it to the main thread even when the result is already there.
                callback.onResult(channelResult);
            }
        };
    }
}
