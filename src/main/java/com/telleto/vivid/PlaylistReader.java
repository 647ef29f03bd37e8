/*
 * Used in two steps: load fetches and parses a playlist and throws IOException when that fails,
 * then getUrls returns what that load found.
 */
package com.telleto.vivid;

import java.io.IOException;
import java.util.List;

/**
 * Reads the entries of a playlist file at a URL.
 */
public interface PlaylistReader {

    void load(String url) throws IOException;

    /**
     * The entries of the last playlist loaded, in order, as absolute URLs.
     */
    List<String> getUrls();
}
