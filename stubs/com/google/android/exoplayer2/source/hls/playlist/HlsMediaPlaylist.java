// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist
// (served by no registry here): the media segments of an HLS media playlist.
package com.google.android.exoplayer2.source.hls.playlist;

import java.util.Collections;
import java.util.List;

public final class HlsMediaPlaylist extends HlsPlaylist {

    /** One media segment: its URI as written (maybe relative), its #EXTINF duration. */
    public static final class Segment {

        public final String url;
        public final long durationUs;

        public Segment(String url, long durationUs) {
            this.url = url;
            this.durationUs = durationUs;
        }
    }

    public final List<Segment> segments;
    /** The sum of the segments' durations, in microseconds. */
    public final long durationUs;

    /**
     * Keeps only segment URIs and durations; ExoPlayer's segments also hold start times and
     * encryption data.
     */
    public HlsMediaPlaylist(List<Segment> segments) {
        this.segments = Collections.unmodifiableList(segments);
        long duration = 0;
        for (Segment segment : segments)
            duration += segment.durationUs;
        this.durationUs = duration;
    }
}
