// Stand-in for Google Play services' com.google.android.gms.cast.MediaStatus (served by no registry
// here): the player state of a stand-in Cast device, as its RemoteMediaClient keeps it.
package com.google.android.gms.cast;

public final class MediaStatus {

    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    private final MediaInfo mediaInfo;
    private final int playerState;
    private final long streamPosition;

    /**
     * Keeps only media, state and position; Play services' MediaStatus also carries idle reason,
     * volume and queue.
     */
    public MediaStatus(MediaInfo mediaInfo, int playerState, long streamPosition) {
        this.mediaInfo = mediaInfo;
        this.playerState = playerState;
        this.streamPosition = streamPosition;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public int getPlayerState() {
        return playerState;
    }

    /** In milliseconds. */
    public long getStreamPosition() {
        return streamPosition;
    }

    @Override
    public String toString() {
        return "MediaStatus{ playerState=" + playerState + ", streamPosition=" + streamPosition + ", mediaInfo=" + mediaInfo + " }";
    }
}
