/*
 * Common view of items built from provider rows, which lets containers find them and set their
 * size whatever their media kind.
 */
package com.telleto.vivid.browse.download;

import android.net.Uri;

import org.jupnp.util.MimeType;

/**
 * An item read from a content provider (media store or download manager): its row id there, its
 * content uri, type and size.
 */
public interface DownloadItem {
    long getDownloadId();

    Uri getContentUri();

    MimeType getMimeType();

    void setSize(long size);
}
