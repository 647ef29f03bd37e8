/*
 * Video item tied to a provider row. setId rebuilds its /content/ and /thumbnail/ resources
 * through the filter for the id the folder assigns. Size, duration and resolution reach the
 * resource from the fields as they stand at that moment, so they must be set before setId, while
 * the album goes straight into the properties.
 */
package com.telleto.vivid.videos;

import android.net.Uri;

import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.browse.ItemFilter;
import com.telleto.vivid.browse.download.DownloadItem;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.util.MimeType;

/**
 * A video of the media store (or of the download manager), served by the media server: its
 * resource and thumbnail point at the server's /content/ and /thumbnail/ URLs for the id the
 * item gets in its folder. The album is kept as a upnp:album property.
 */
public class VideoItem extends org.jupnp.support.model.item.VideoItem implements DownloadItem {
    /**
     * Together with contentUri, this identifies the source row, as AllContainer.findItem needs.
     */
    private final long downloadId;
    private final MimeType mimeType;
    private final Uri contentUri;
    private final ItemFilter filter;
    /**
     * -1 means unknown. This, duration and resolution are read only when setId runs, so values set
     * later do not appear until setId runs again.
     */
    private long size = -1;
    private String duration;
    private String resolution;

    public VideoItem(long id, String mimeType, Uri contentUri, ItemFilter filter) {
        this.downloadId = id;
        this.mimeType = MimeType.valueOf(mimeType);
        this.contentUri = contentUri;
        this.filter = filter;
    }

    /**
     * The folder that takes the item gives it its id; the resources follow that id.
     */
    @Override
    public DIDLObject setId(String id) {
        super.setId(id);
        // With no filter or a null id, the id is stored but the resources are left as they were.
        if (filter != null && id != null)
            MediaUtils.replaceResources(this, filter.getContentUrl(id), filter.thumbnailUrlFor(id), mimeType, size, duration, resolution, null);
        return this;
    }

    public void setAlbum(String album) {
        // replaceFirstProperty keeps a single album property, so calling this twice leaves only
        // the latest value.
        replaceFirstProperty(new DIDLObject.Property.UPNP.ALBUM(album));
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setResolution(String resolution) {
        // Passed to the resource along with duration, and like it only if set before setId.
        this.resolution = resolution;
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
