/*
 * Wraps an android.net.Uri and reads two of its parts; getMode and getCommand return null when the
 * URI has no host or no path segment.
 */
package com.telleto.vivid;

import android.net.Uri;

/**
 * An app command carried as an intent's data: the host names the mode and the last path segment
 * the command, e.g. vivid://controller/playNext (commands playNext, playPrevious, togglePlay).
 */
public class VividUri {
    private final Uri uri;

    public VividUri(Uri uri) {
        this.uri = uri;
    }

    public String getMode() {
        return uri.getHost();
    }

    public String getCommand() {
        return uri.getLastPathSegment();
    }
}
