/*
 * Checks the device media folders: the media store is replaced by MediaStoreProvider, a map of
 * rows per collection URI, and the download manager by the Downloads shadow, whose query also
 * gives each download's type. Rows and downloads are added before launch, then DeviceMedia's
 * folders are compared by title. Later inserts, a delete and a download-complete broadcast must
 * show up in folders already fetched, which reload from the change notifications the provider
 * sends on its collection URIs.
 */
package com.telleto.vivid.browse;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.telleto.vivid.activities.MainActivity;
import com.telleto.vivid.browse.download.DownloadSource;
import com.telleto.vivid.browse.download.MediaSource;
import com.telleto.vivid.host.Host;
import com.telleto.vivid.host.HostContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostContext.class, DeviceMediaTest.Downloads.class})
public class DeviceMediaTest {
    ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        if (main != null)
            main.close();
        Host.shutdown();
    }

    /** Launches the app as the launcher does, on Wi-Fi with the feed, and waits until its start is done. */
    static ActivityController<MainActivity> launch() throws Exception {
        // Uses AppWithTv's LAUNCHER intent and returns the controller so the test can close it in
        // tearDown.
        com.telleto.vivid.views.AppWithTv app = new com.telleto.vivid.views.AppWithTv();
        app.launch(com.telleto.vivid.views.AppWithTv.LAUNCHER);
        return app.controller;
    }

    static List<String> titles(List<? extends Container> containers) {
        List<String> titles = new ArrayList<>();
        for (Container container : containers)
            titles.add(container.getTitle());
        return titles;
    }

    static List<String> itemTitles(Container container) {
        List<String> titles = new ArrayList<>();
        for (Item item : container.getItems())
            titles.add(item.getTitle());
        return titles;
    }

    // Size, date and duration are fixed; the album is put in both ALBUM and BUCKET_DISPLAY_NAME,
    // so the same name shows whichever column a folder groups by.
    static void addMedia(Uri collection, String title, String mimeType, String album) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.TITLE, title);
        row.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        row.put(MediaStore.MediaColumns.SIZE, 1000);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, 1700000000);
        row.put(MediaStore.MediaColumns.DURATION, 61000);
        row.put(MediaStore.Audio.AudioColumns.ALBUM, album);
        row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, album);
        RuntimeEnvironment.getApplication().getContentResolver().insert(collection, row);
    }

    static long download(String url, String title, String mimeType) {
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // The URL doubles as the description; the test enqueues one download without any, to cover
        // a null description.
        return manager.enqueue(new DownloadManager.Request(Uri.parse(url)).setTitle(title).setMimeType(mimeType).setDescription(url));
    }

    @Test
    public void deviceMediaListsTheMediaStoreAndDownloads() throws Exception {
        // Registered under the media store authority so the app's queries through the content
        // resolver reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Tone", "audio/wav", "Tones");
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Red", "image/jpeg", "Camera");
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Clip", "video/mp4", "Movies");
        download("http://radio.example/media/chime.wav", "Chime", "audio/wav");
        // HTML, which the Downloads folder must leave out.
        download("http://radio.example/", "Page", "text/html");
        ((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(
                new DownloadManager.Request(Uri.parse("http://talk.example/media/clip.mp4")).setTitle("Talk").setMimeType("video/mp4")); // no description
        main = launch();

        List<Container> folders = DeviceMedia.getInstance().getContainers();
        // Music, Photos and Videos come from the three store collections, in that order, then
        // Downloads.
        assertEquals(Arrays.asList("Music", "Photos", "Videos", "Downloads"), titles(folders));
        String[][] expected = {{"Tone", "Tones"}, {"Red", "Camera"}, {"Clip", "Movies"}};
        // Each of the first three folders holds one row: all items, one album named after it, and
        // that album holding the same item.
        for (int i = 0; i < 3; i++) {
            MediaSource source = (MediaSource) folders.get(i);
            assertEquals(Arrays.asList(expected[i][0]), itemTitles(source.getAll()));
            assertEquals(Arrays.asList(expected[i][1]), titles(source.getAlbums().getContainers()));
            assertEquals(Arrays.asList(expected[i][0]), itemTitles(source.getAlbums().getContainers().get(0)));
            Item item = source.getAll().getItems().get(0);
            // A store item's resource URL ends in /content/ and the item's id.
            assertTrue(item.getFirstResource().getValue().endsWith("/content/" + item.getId()));
        }
        DownloadSource downloads = (DownloadSource) folders.get(3);
        assertEquals(Arrays.asList("Chime", "Talk"), itemTitles(downloads)); // media only

        // a finished download refreshes the Downloads folder
        long id = download("http://videos.example/media/clip.mp4", "Clip", "video/mp4");
        // The broadcast names the new download's id; the folder refreshes asynchronously, hence
        // the wait.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Host.await("the new download", () -> itemTitles(downloads).equals(Arrays.asList("Chime", "Talk", "Clip")), 10000);

        // a change in the media store reloads the folder
        MediaSource music = (MediaSource) folders.get(0);
        // Added to the same Tones album, so the album lists both tracks in insertion order.
        addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Chime", "audio/wav", "Tones");
        Host.await("the new track", () -> music.getAll().getItems().size() == 2, 10000);
        assertEquals(Arrays.asList("Tone", "Chime"), itemTitles(music.getAlbums().getContainers().get(0)));

        // a photo deleted from the store leaves its folders, and a photo added after that gets an id of its own
        MediaSource photos = (MediaSource) folders.get(1);
        // The images collection now holds Red with id 1 and Blue with id 2.
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Blue", "image/jpeg", "Camera");
        Host.await("the new photo", () -> photos.getAll().getItems().size() == 2, 10000);
        // Id 1 is Red, the first photo inserted.
        RuntimeEnvironment.getApplication().getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), null, null);
        Host.await("the deleted photo gone", () -> itemTitles(photos.getAll()).equals(Arrays.asList("Blue"))
                && itemTitles(photos.getAlbums().getContainers().get(0)).equals(Arrays.asList("Blue")), 10000);
        // Green gets id 3, one past Blue's 2, so it shares no id with Blue nor takes Red's freed
        // 1.
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Green", "image/jpeg", "Camera");
        Host.await("the photo added after", () -> photos.getAll().getItems().size() == 2, 10000);
        assertNotEquals(photos.getAll().getItems().get(0).getId(), photos.getAll().getItems().get(1).getId());
    }

    /** The media store: rows kept per collection URI, returned in the projection asked (selection and order not applied). */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows per exact collection URI, in insertion order; a query on any other URI finds no
         * rows.
         */
        final Map<Uri, List<ContentValues>> collections = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : collections.getOrDefault(uri, new ArrayList<>())) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                    values[i] = row.get(projection[i]);
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            List<ContentValues> rows = collections.computeIfAbsent(uri, u -> new ArrayList<>());
            // Each id is one past the last row's: three inserts give 1, 2, 3. Deleting the last
            // row lets its id be given again.
            long id = rows.isEmpty() ? 1 : rows.get(rows.size() - 1).getAsLong(MediaStore.MediaColumns._ID) + 1;
            values.put(MediaStore.MediaColumns._ID, id);
            rows.add(values);
            // Notifying the collection URI is what makes folders observing it reload.
            getContext().getContentResolver().notifyChange(uri, null);
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /** Deletes the row that the URI names (collection/id). */
        @Override
        public synchronized int delete(Uri uri, String selection, String[] args) {
            // The collection is the URI up to its last slash: a URI ending in /images/media/1
            // gives the one ending in /images/media.
            Uri collection = Uri.parse(uri.toString().substring(0, uri.toString().lastIndexOf('/')));
            long id = ContentUris.parseId(uri);
            // When no row has that id, nothing is removed and no change is notified.
            if (!collections.getOrDefault(collection, new ArrayList<>()).removeIf(row -> row.getAsLong(MediaStore.MediaColumns._ID) == id))
                return 0;
            getContext().getContentResolver().notifyChange(collection, null);
            return 1;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Robolectric's download manager, whose query result also gives the media type (its own cursor has no such column). */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // The columns are always the same, whatever the query asks; description is null for a
            // download enqueued without one.
            MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE,
                    DownloadManager.COLUMN_DESCRIPTION, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_MEDIA_TYPE,
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
            // Walks ids from 0 up to the first id with no request, so it needs the shadow to
            // number requests from 0 without gaps; the Query's filters are not applied.
            for (long id = 0; getRequest(id) != null; id++) {
                ShadowRequest request = Shadow.extract(getRequest(id));
                cursor.addRow(new Object[] {id, request.getTitle(), request.getDescription(), request.getUri(),
                        request.getMimeType(), request.getTotalSize()});
            }
            return cursor;
        }
    }
}
