/*
 * Exposes MediaStore audio from internal and external storage as music tracks grouped by album.
 * query reads PROJECTION with the most recently added first. toItem turns a row into an AudioItem
 * with date, album, title, size, duration and an album-art URI, and albumOf returns the track's
 * album for MediaSource.groupByAlbum.
 */
package com.telleto.vivid.browse.music;

import android.content.ContentUris;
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
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.support.model.container.MusicAlbum;

@SuppressWarnings({"deprecation", "unchecked"})
public class AudioSource extends MediaSource {

    // toItem reads indexes 0 to 8. Index 0 must stay the id because MediaSource.loadItems reads it
    // by position, and index 8 is the album id used for the art URI.
    public final static String[] PROJECTION = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ALBUM_ID
    };

    public AudioSource(RootContainer host, int sortIndex) {
        super(host, sortIndex, MusicAlbum.CLASS, new Uri[]{
                MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        });
        setTitle(host.getServer().getContext().getString(R.string.audio));
    }

    @Override
    public Cursor query(Uri uri) {
        return library.getContext().getContentResolver().query(
                uri,
                PROJECTION,
                null,
                null,
                MediaStore.Audio.AudioColumns.DATE_ADDED.concat(" desc")
        );
    }

    @Override
    public Item toItem(Cursor cursor, Uri uri, ItemFilter loader) {
        long albumId = cursor.getLong(8);

        Uri artUri = ContentUris.withAppendedId(Uri.parse((uri.toString().contains("internal") ? "content://media/internal/audio/albumart" : "content://media/external/audio/albumart")), albumId);

        AudioItem item = new AudioItem(cursor.getLong(0), cursor.getString(6),
                uri, artUri, loader);

        item.setCreator("System");

        if (!cursor.isNull(1)) {
            // DATE_MODIFIED is in seconds, so 1,000 becomes 1,000,000 milliseconds for Date.
            MediaUtils.setDate(item, new Date(cursor.getLong(1) * 1000));
        }
        // Tracks with a null ALBUM get no album and stay only in all.
        if (!cursor.isNull(2)) {
            item.setAlbum(cursor.getString(2));
        }

        // DISPLAY_NAME is used when TITLE is null.
        item.setTitle(cursor.getString(cursor.isNull(3) ? 4 : 3));

        item.setSize(cursor.getLong(5));

        long duration = cursor.getLong(7);
        // DURATION is in milliseconds, and a value of zero or below leaves the duration unset.
        if (duration > 0)
            item.setDuration(MediaUtils.formatDuration(Long.valueOf(duration)));

        return item;
    }

    @Override
    public String albumOf(Item item) {
        return ((MusicTrack) item).getAlbum();
    }
}
