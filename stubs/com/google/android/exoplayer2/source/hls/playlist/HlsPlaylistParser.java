// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser
// (served by no registry here): parses an M3U8 playlist into an HlsMasterPlaylist (its
// #EXT-X-STREAM-INF variants, with BANDWIDTH as the bitrate) or an HlsMediaPlaylist (its #EXTINF
// segments). URIs are kept as written (maybe relative).
package com.google.android.exoplayer2.source.hls.playlist;

import android.net.Uri;

import com.google.android.exoplayer2.Format;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsPlaylistParser {

    private static final Pattern BANDWIDTH = Pattern.compile("(?:^|,)BANDWIDTH=(\\d+)");
    private static final Pattern EXTINF = Pattern.compile("#EXTINF:\\s*([\\d.]+)");

    /**
     * Input with neither variant nor segment tags gives an empty media playlist here, where
     * ExoPlayer's parser throws a ParserException; all failures here are plain IOExceptions.
     */
    public HlsPlaylist parse(Uri uri, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String baseUri = uri.toString();
        String line = reader.readLine();
        if (line != null && line.startsWith("\uFEFF"))
            line = line.substring(1);
        if (line == null || !line.trim().startsWith("#EXTM3U"))
            throw new IOException("Input does not start with the #EXTM3U header: " + baseUri);

        List<HlsMasterPlaylist.HlsUrl> variants = new ArrayList<>();
        List<HlsMediaPlaylist.Segment> segments = new ArrayList<>();
        boolean master = false;
        String streamInf = null;   // attributes of the #EXT-X-STREAM-INF waiting for its URI
        long segmentDurationUs = -1; // duration of the #EXTINF waiting for its URI
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty())
                continue;
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                master = true;
                streamInf = line.substring("#EXT-X-STREAM-INF:".length());
            } else if (line.startsWith("#EXTINF:")) {
                Matcher m = EXTINF.matcher(line);
                if (!m.lookingAt())
                    throw new IOException("Malformed #EXTINF: " + line);
                segmentDurationUs = (long) (Double.parseDouble(m.group(1)) * 1000000);
            } else if (line.startsWith("#")) {
                // other tags and comments are not read
            } else if (streamInf != null) {
                Matcher bandwidth = BANDWIDTH.matcher(streamInf);
                // A variant lacking BANDWIDTH gets NO_VALUE here, where ExoPlayer's parser rejects
                // the playlist.
                Format format = new Format(bandwidth.find() ? Integer.parseInt(bandwidth.group(1)) : Format.NO_VALUE);
                variants.add(new HlsMasterPlaylist.HlsUrl(line, format));
                streamInf = null;
            } else if (segmentDurationUs >= 0) {
                segments.add(new HlsMediaPlaylist.Segment(line, segmentDurationUs));
                segmentDurationUs = -1;
            }
        }
        if (master)
            return new HlsMasterPlaylist(variants);
        return new HlsMediaPlaylist(segments);
    }
}
