// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist (served by
// no registry here): what HlsPlaylistParser returns.
package com.google.android.exoplayer2.source.hls.playlist;

public abstract class HlsPlaylist {

    /** The URI of the playlist, against which the relative URIs in it resolve. */
    public final String baseUri;

    protected HlsPlaylist(String baseUri) {
        this.baseUri = baseUri;
    }
}
