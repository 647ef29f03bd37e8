/*
 * Exposes the device's MediaStore images, internal and external, as photo items grouped by folder.
 * query reads PROJECTION with the most recently added first, and toItem reads that cursor by
 * column position. albumOf reads back the album that toItem fills from the bucket name, so
 * MediaSource.groupByAlbum builds one album per folder.
 */
package com.telleto.vivid.browse.image;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.R;
import com.telleto.vivid.browse.ItemFilter;
import com.telleto.vivid.browse.RootContainer;
import com.telleto.vivid.browse.download.MediaSource;

import java.util.Date;

import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.Photo;
import org.jupnp.support.model.container.PhotoAlbum;

@SuppressWarnings({"deprecation", "unchecked"})
public class ImageSource extends MediaSource {

    // Column order matters: toItem reads indexes 0 to 6, and index 0 must stay the id because
    // MediaSource.loadItems reads it by position.
    public final static String[] PROJECTION = new String[]{
            MediaStore.Images.Thumbnails._ID,
            MediaStore.Images.ImageColumns.DATE_MODIFIED,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Images.ImageColumns.TITLE,
            MediaStore.Images.ImageColumns.DISPLAY_NAME,
            MediaStore.Images.ImageColumns.SIZE,
            MediaStore.Images.ImageColumns.MIME_TYPE
    };

    public ImageSource(RootContainer host, int sortIndex) {
        super(host, sortIndex, PhotoAlbum.CLASS, new Uri[]{
                MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        });

        setTitle(host.getServer().getContext().getString(R.string.photos));
    }

    @Override
    public Cursor query(Uri uri) {
        return library.getContext().getContentResolver().query(
                uri,
                PROJECTION,
                null,
                null,
                MediaStore.Images.ImageColumns.DATE_ADDED.concat(" desc")
        );
    }

    @Override
    public Item toItem(Cursor cursor, Uri uri, ItemFilter loader) {
        ImageItem item = new ImageItem(cursor.getLong(0), cursor.getString(6), uri, loader);
        setCreator("System");

        if (!cursor.isNull(1)) {
            // DATE_MODIFIED is in seconds, so it is multiplied by 1000 for Date; 1,000 seconds
            // becomes 1,000,000 milliseconds.
            MediaUtils.setDate(item, new java.util.Date(cursor.getLong(1)
                    * 1000));
        }
        // Images with no bucket get no album, so groupByAlbum leaves them only in all.
        if (!cursor.isNull(2)) {
            item.setAlbum(cursor.getString(2));
        }

        // DISPLAY_NAME is used when TITLE is null.
        item.setTitle(cursor.getString(cursor.isNull(3) ? 4 : 3));
        item.setSize(cursor.getLong(5));

        return item;
    }

    @Override
    public String albumOf(Item item) {
        // A null album keeps the photo out of album grouping.
        return ((Photo) item).getAlbum();
    }
}
