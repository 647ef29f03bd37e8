/*
 * Supplies videos from the media store to the browse tree, reading both the internal and external
 * video tables. query returns rows with PROJECTION's columns, newest added first, and toItem turns
 * each row into a VideoItem whose album is the folder name that albumOf reads back.
 */
package com.telleto.vivid.videos;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import com.telleto.vivid.R;
import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.browse.RootContainer;
import com.telleto.vivid.browse.download.MediaSource;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Album;
import org.jupnp.support.model.item.Item;

public class VideoSource extends MediaSource {
    public static final String[] PROJECTION = new String[] {
            Video.VideoColumns._ID,
            Video.VideoColumns.DATE_MODIFIED,
            Video.VideoColumns.BUCKET_DISPLAY_NAME,
            Video.VideoColumns.TITLE,
            Video.VideoColumns.DISPLAY_NAME,
            Images.ImageColumns.SIZE,
            Video.VideoColumns.MIME_TYPE,
            Video.VideoColumns.DURATION,
            Video.VideoColumns.RESOLUTION,
    };


    public VideoSource(RootContainer host, int sortIndex) {
        super(host, sortIndex, Album.CLASS, new Uri[]{Video.Media.INTERNAL_CONTENT_URI,Video.Media.EXTERNAL_CONTENT_URI});
        setTitle(host.getServer().getContext().getString(R.string.videos));
    }

    @Override
    public Cursor query(Uri uri) {
       String[] selectionArgs = new String[]{"%show_box%"};
       // Sorted by date_added, which the table holds even though PROJECTION does not return it.
       return library.getContext().getContentResolver().query(uri, PROJECTION, null/*selection*/, null/*selectionArgs*/, "date_added desc");
    }

    @Override
    public Item toItem(Cursor cursor, Uri media, com.telleto.vivid.browse.ItemFilter filter) {
        // Indexes follow PROJECTION: 0 id, 1 date modified, 2 folder, 3 title, 4 file name, 5
        // size, 6 MIME type, 7 duration, 8 resolution.
        VideoItem video = new VideoItem(cursor.getLong(0),cursor.getString(6),media,filter);
       // DATE_MODIFIED is in seconds, so a stored 90 becomes 90,000 milliseconds.
       if(!cursor.isNull(1)) MediaUtils.setDate(video,new java.util.Date(cursor.getLong(1) * 1000));
       if(!cursor.isNull(2)) video.setAlbum(cursor.getString(2));
       // Falls back to the file name when the title column is null.
       video.setTitle(cursor.getString(cursor.isNull(3) ? 4 : 3));
       video.setSize(cursor.getLong(5));
       final long duration = cursor.getLong(7);
       // Duration is in milliseconds; zero or less leaves it unset.
       if(duration > 0) video.setDuration(MediaUtils.formatDuration(duration));
       video.setResolution(cursor.getString(8));
        return video;
    }

    @Override
    public String albumOf(Item dlnaObj) {
        // Reads back the album set from the folder name in toItem; the cast requires a jUPnP
        // VideoItem.
        return ((org.jupnp.support.model.item.VideoItem)dlnaObj).getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM.class);
    }
}
