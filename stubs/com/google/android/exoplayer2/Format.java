// Stand-in for ExoPlayer's com.google.android.exoplayer2.Format (ExoPlayer is served by no registry
// here): the format of an HLS variant, as far as the playlist parser reads it.
package com.google.android.exoplayer2;

public final class Format {

    /** A value that is not set. */
    public static final int NO_VALUE = -1;

    /** Bits per second (BANDWIDTH of an #EXT-X-STREAM-INF), or NO_VALUE. */
    public final int bitrate;

    /**
     * Keeps only the bitrate; ExoPlayer's Format also carries codecs, MIME types and dimensions.
     */
    public Format(int bitrate) {
        this.bitrate = bitrate;
    }
}
