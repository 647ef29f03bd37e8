package com.telleto.vivid.browse;

import android.net.Uri;

/**
 * Serves the content registered under a local URL (see ItemFilter) when that URL is requested.
 */
public interface MediaContainer {
    /**
     * The content for the requested uri, or null when it cannot be opened.
     */
    MediaResource getResource(Uri uri);
}
