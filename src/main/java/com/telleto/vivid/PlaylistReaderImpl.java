/*
 * Fetches the playlist in one blocking call through the shared OkHttp client, then scans the text
 * line by line. Blank lines, comments, section headers and PLS metadata keys are skipped, and
 * every remaining entry is stored in urls as an absolute URL, which getUrls hands out. The same
 * list is reused across loads, so it holds the entries of the latest load only.
 */
package com.telleto.vivid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads .pls playlists (the FileN= entries) and .m3u playlists (every line that is not a comment).
 * Relative entries are resolved against the playlist's URL.
 */
public class PlaylistReaderImpl implements PlaylistReader {
    private static final Logger logger = Logger.getLogger(PlaylistReaderImpl.class.getName());
    /**
     * Whole-line, case-insensitive match whose group 1 is the value, e.g. "file3=music/a.mp3"
     * gives "music/a.mp3".
     */
    private static final Pattern PLS_ENTRY = Pattern.compile("(?i)File\\d+=(.*)");
    private static final Pattern PLS_KEY = Pattern.compile("[A-Za-z]+\\d*=");

    private final List<String> urls = new ArrayList<String>();

    @Override
    public void load(String url) throws IOException {
        // Cleared before the request, so a load that throws leaves no entries from the previous
        // playlist.
        urls.clear();
        String text;
        // try-with-resources closes the response once the body has been read into a string, which
        // string() decodes with the declared charset or UTF-8.
        try (Response response = MediaUtils.httpClient.newCall(new Request.Builder().url(url).get().build()).execute()) {
            // Any status outside 200 to 299 ends the load with an IOException that carries the
            // code.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            text = response.body().string();
        }
        URI base = URI.create(url);
        BufferedReader reader = new BufferedReader(new StringReader(text));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            // '#' covers M3U comments and the #EXTM3U and #EXTINF directives, and '[' covers
            // headers such as the PLS "[playlist]" line.
            if (line.length() == 0 || line.startsWith("#") || line.startsWith("[")) {
                continue;
            }
            Matcher entry = PLS_ENTRY.matcher(line);
            if (entry.matches()) {
                line = entry.group(1).trim();
            } else if (PLS_KEY.matcher(line).lookingAt()) {
                // Title1=, Length1=, NumberOfEntries=, Version=
                continue;
            }
            urls.add(base.resolve(line).toString());
        }
        logger.fine("Playlist " + url + ": " + urls.size() + " entries");
    }

    @Override
    public List<String> getUrls() {
        // Returns the list itself, which the next load clears and refills.
        return urls;
    }
}
