// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist
// (served by no registry here): the media segments of an HLS media playlist.
package com.google.android.exoplayer2.source.hls.playlist;

import java.util.Collections;
import java.util.List;

public final class HlsMediaPlaylist extends HlsPlaylist {

    /** One media segment: its URI as written (maybe relative), its #EXTINF duration and start. */
    public static final class Segment {

        public final String url;
        public final long durationUs;
        public final long relativeStartTimeUs;

        public Segment(String url, long durationUs, long relativeStartTimeUs) {
            this.url = url;
            this.durationUs = durationUs;
            this.relativeStartTimeUs = relativeStartTimeUs;
        }
    }

    public final List<Segment> segments;
    /** The sum of the segments' durations, in microseconds. */
    public final long durationUs;

    public HlsMediaPlaylist(String baseUri, List<Segment> segments) {
        super(baseUri);
        this.segments = Collections.unmodifiableList(segments);
        long duration = 0;
        if (!segments.isEmpty()) {
            Segment last = segments.get(segments.size() - 1);
            duration = last.relativeStartTimeUs + last.durationUs;
        }
        this.durationUs = duration;
    }
}
