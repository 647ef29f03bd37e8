// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist (served by
// no registry here): what HlsPlaylistParser returns.
package com.google.android.exoplayer2.source.hls.playlist;

/**
 * Empty here; ExoPlayer's HlsPlaylist holds the base URI and tags.
 */
public abstract class HlsPlaylist {
}
