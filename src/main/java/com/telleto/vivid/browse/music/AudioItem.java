/*
 * Music track tied to a provider row. setId builds its /content/ resource and, only when album art
 * exists, a /thumbnail/ one, so a track without art offers no thumbnail URL. Size and duration
 * reach the resource from the fields as they stand when setId runs, so they must be set first.
 */
package com.telleto.vivid.browse.music;

import android.net.Uri;

import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.browse.ItemFilter;
import com.telleto.vivid.browse.download.DownloadItem;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.util.MimeType;

/**
 * A track of the media store (or of the download manager), served by the media server: its
 * resource points at the server's /content/ URL for the id the item gets in its folder, and its
 * album art, when it has one, at /thumbnail/.
 */
public class AudioItem extends MusicTrack implements DownloadItem {
    private final long downloadId;
    private final MimeType mimeType;
    private final Uri contentUri;
    private final Uri artUri;
    private final ItemFilter filter;
    /**
     * -1 means unknown; like duration, it reaches the resource only if it is set before setId.
     */
    private long size = -1;
    /**
     * Null until setDuration is called; it is passed to the resource as it is.
     */
    private String duration;

    public AudioItem(long id, String mimeType, Uri contentUri, Uri artUri, ItemFilter filter) {
        this.downloadId = id;
        this.mimeType = MimeType.valueOf(mimeType);
        this.contentUri = contentUri;
        this.artUri = artUri;
        this.filter = filter;
    }

    /**
     * The folder that takes the item gives it its id; the resources follow that id.
     */
    @Override
    public DIDLObject setId(String id) {
        super.setId(id);
        if (filter != null && id != null)
            MediaUtils.replaceResources(this, filter.getContentUrl(id), artUri == null ? null : filter.thumbnailUrlFor(id), mimeType, size, duration, null, null);
        return this;
    }

    /**
     * The album art in the media store, or null.
     */
    public Uri getArtUri() {
        // setId uses only whether this is null; the URI itself is never put into the resources.
        return artUri;
    }

    public void setDuration(String duration) {
        // Setting this after setId leaves the resources that are already built unchanged until
        // setId runs again.
        this.duration = duration;
    }

    @Override
    public long getDownloadId() {
        return downloadId;
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    @Override
    public MimeType getMimeType() {
        return mimeType;
    }

    @Override
    public void setSize(long size) {
        this.size = size;
    }
}
