/*
 * Lists the device's DownloadManager downloads as a flat set of playable items. query fetches the
 * download rows, MediaSource.loadItems walks the cursor and hands each row to toItem, and toItem
 * builds the item through createItem from the row's MIME type, then adds the size and a
 * description URL. Because usesContainers returns false, items sit directly on this source and the
 * list is rebuilt on each reload. removeItem removes the download from the system before dropping
 * the item.
 */
package com.telleto.vivid.browse.download;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.R;
import com.telleto.vivid.browse.ItemFilter;
import com.telleto.vivid.browse.RootContainer;
import com.telleto.vivid.browse.image.ImageItem;
import com.telleto.vivid.browse.music.AudioItem;
import com.telleto.vivid.videos.VideoItem;

import java.net.URI;
import java.net.URISyntaxException;

import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Album;
import org.jupnp.support.model.container.Container;
import org.jupnp.util.MimeType;

@SuppressWarnings({"deprecation"})
public class DownloadSource extends MediaSource {

    public final static String[] PROJECTION = new String[]{
            DownloadManager.COLUMN_ID,
            DownloadManager.COLUMN_TITLE,
            DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
            DownloadManager.COLUMN_MEDIA_TYPE
    };

    public DownloadSource(RootContainer host, int sortIndex) {
        // This URI is used only for the change observer and for building item URIs. query ignores
        // it.
        super(host, sortIndex, Album.CLASS, new Uri[]{
                Uri.parse("content://downloads/my_downloads"),
        });

        setTitle(getContext().getString(R.string.downloads));
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public Cursor query(Uri uri) {
        // The service can be absent; returning null makes loadItems stop and leaves the current
        // items as they are.
        DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);

        if (manager == null)
            return null;

        // A Query with no filter set matches every download this app can see, whatever its status,
        // so unfinished or failed downloads are converted too.
        DownloadManager.Query query = new DownloadManager.Query();

        return manager.query(query);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public Container removeItem(Item item) {
        DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // DownloadManager.remove also deletes the downloaded file, and the cast requires the item
        // to be a DownloadItem carrying its download id.
        manager.remove(((DownloadItem) item).getDownloadId());

        return super.removeItem(item);
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    public Item toItem(Cursor cursor, Uri uri, ItemFilter loader) {
        // Columns are looked up by name here. The host of the download's source URI, taken by
        // MediaUtils.getDomain, becomes the item's creator.
        Item item = createItem(Long.valueOf(cursor.getLong(cursor
                        .getColumnIndex(DownloadManager.COLUMN_ID))),
                MimeType.valueOf(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE))),
                cursor.getString(cursor
                        .getColumnIndex(DownloadManager.COLUMN_TITLE)),
                MediaUtils.getDomain(cursor.getString(cursor
                        .getColumnIndex(DownloadManager.COLUMN_URI))),
                uri,
                loader);

        // Media types outside video, application, audio and image give null, and loadItems then
        // skips the row.
        if (item == null)
            return null;

        // Only DownloadItem instances take the size; other item types keep their defaults.
        if (item instanceof DownloadItem) {
            ((DownloadItem) item).setSize(cursor.getLong(cursor
                    .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
        }

        //URL
        try {
            // A description starting with http is stored as a URI property. One that fails URI
            // parsing is printed, and the item is still returned without the property.
            String desc = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));

            if (desc != null && desc.startsWith("http")) {
                item.addProperty(new DIDLObject.Property.UPNP.ARTIST_DISCO_URI(new URI(desc)));
                return item;
            }
        } catch (URISyntaxException e) {
			e.printStackTrace();
        }

        return item;
    }

    // Picks the item type from the MIME top-level type. For example, application/pdf becomes a
    // VideoItem, audio/mpeg an AudioItem with no art URI, and text/plain gives null. A null
    // creator or title leaves the item's own value unchanged.
    public Item createItem(Long id, MimeType mediaType,
                                 String title, String creator, Uri uri, ItemFilter loader) {
        Item item = null;

        if (mediaType.getType().equals("video")
                || mediaType.getType().equals("application"))
            item = new VideoItem(id, mediaType.toString(), uri, loader);
        else if (mediaType.getType().equals("audio"))
            item = new AudioItem(id, mediaType.toString(), uri, null, loader);
        else if (mediaType.getType().equals("image"))
            item = new ImageItem(id, mediaType.toString(), uri, loader);

        if (item == null)
            return null;

        if (creator != null) {
            item.setCreator(creator);
        }

        if (title != null) {
            item.setTitle(title);
        }

        return item;
    }

    @Override
    public String albumOf(Item item) {
        // groupByAlbum is the only caller shown, and it runs only when usesContainers is true,
        // which it is not for this source.
        return ((org.jupnp.support.model.item.VideoItem) item).getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM.class);
    }

    @Override
    public boolean isLocked() {
        return true;
    }

    @Override
    public boolean usesContainers() {
        // False keeps items directly on this source. The constructor creates no albums or all
        // containers, and loadItems takes its flat branch, which clears and refills the list.
        return false;
    }
}
