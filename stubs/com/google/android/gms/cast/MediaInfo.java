// Stand-in for Google Play services' com.google.android.gms.cast.MediaInfo (served by no registry
// here): the media item that RemoteMediaClient.load sends to a Cast device (its metadata and custom
// data are not kept).
package com.google.android.gms.cast;

import org.json.JSONObject;

public final class MediaInfo {

    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    /** getStreamDuration when the duration is not known. */
    public static final long UNKNOWN_DURATION = -1;

    private final String contentId;
    private String contentType;
    private int streamType;
    private long streamDuration = UNKNOWN_DURATION;

    MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    public String getContentType() {
        return contentType;
    }

    /** In milliseconds, or UNKNOWN_DURATION. */
    public long getStreamDuration() {
        return streamDuration;
    }

    @Override
    public String toString() {
        return "MediaInfo{ contentId=" + contentId + ", contentType=" + contentType + ", streamType=" + streamType + " }";
    }

    public static class Builder {

        private final MediaInfo info;

        public Builder(String contentId) {
            info = new MediaInfo(contentId);
        }

        public Builder setContentType(String contentType) {
            info.contentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            info.streamType = streamType;
            return this;
        }

        /**
         * Metadata and custom data are dropped; Play services' MediaInfo returns them from
         * getMetadata and getCustomData.
         */
        public Builder setMetadata(MediaMetadata metadata) {
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            return this;
        }

        public MediaInfo build() {
            return info;
        }
    }
}
