// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist
// (served by no registry here): the variant streams of an HLS master playlist.
package com.google.android.exoplayer2.source.hls.playlist;

import com.google.android.exoplayer2.Format;

import java.util.Collections;
import java.util.List;

public final class HlsMasterPlaylist extends HlsPlaylist {

    /** One variant stream: the URI of its media playlist, as written (maybe relative), and its format. */
    public static final class HlsUrl {

        public final String url;
        public final Format format;

        public HlsUrl(String url, Format format) {
            this.url = url;
            this.format = format;
        }
    }

    public final List<HlsUrl> variants;

    /**
     * Keeps variants only, unlike ExoPlayer's, which also holds audio and subtitle renditions.
     */
    public HlsMasterPlaylist(List<HlsUrl> variants) {
        this.variants = Collections.unmodifiableList(variants);
    }
}
