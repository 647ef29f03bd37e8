/*
 * Checks the app's media server from the side of another UPnP control point on the same network.
 * The test fills a fake media store, launches MainActivity, and starts a separate jUPnP service
 * that searches for the server by its UDN. call runs Browse and Search actions and turns each
 * callback into a CompletableFuture the test can wait on. Browse also records TotalMatches in the
 * total field, which the next assertion reads. Item URLs are then fetched directly over HTTP, and
 * their bodies are checked against what Media.openFile wrote. tearDown stops the control point,
 * the activity and the host's services and proxy settings.
 */
package com.telleto.vivid.mediaserver;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.telleto.vivid.activities.MainActivity;
import com.telleto.vivid.browse.DeviceMediaTest;
import com.telleto.vivid.browse.QueueContainer;
import com.telleto.vivid.host.Host;
import com.telleto.vivid.host.HostContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.android.AndroidUpnpServiceConfiguration;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.contentdirectory.callback.Search;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;
import org.jupnp.util.MimeType;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class MediaServerServiceImplTest {
    /**
     * The prefix of a Search criteria for audio items; callers append a quoted title fragment.
     */
    static final String AUDIO = "upnp:class derivedfrom \"object.item.audioItem\" and @refID exists false and dc:title contains ";
    ActivityController<MainActivity> main;
    UpnpService controlPoint;
    Service directory;
    /**
     * Written only by Browse results; a Search leaves it unchanged, so read it only right after a
     * Browse.
     */
    long total;

    @After
    public void tearDown() {
        // The control point is shut down before the activity closes and Host.shutdown destroys the
        // app's services.
        if (controlPoint != null)
            controlPoint.shutdown();
        if (main != null)
            main.close();
        Host.shutdown();
    }

    /** The media store; each file it opens holds its own content URI, but a photo's: a 1024x768 PNG, also given as its thumbnail. */
    public static class Media extends DeviceMediaTest.MediaStoreProvider {
        /**
         * Photos are recognized only by a content path under /external/images/.
         */
        static boolean isPhoto(Uri uri) {
            return uri.getPath().startsWith("/external/images/");
        }

        @Override
        public String getType(Uri uri) {
            // Only photos report a type; every other URI gets null.
            return isPhoto(uri) ? "image/png" : null;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                // Each open writes a new temporary file, deleted when the JVM exits.
                File file = File.createTempFile("media", ".bin");
                file.deleteOnExit();
                if (isPhoto(uri))
                    ImageIO.write(new BufferedImage(1024, 768, BufferedImage.TYPE_INT_RGB), "png", file);
                else
                    Files.write(file.toPath(), uri.toString().getBytes(StandardCharsets.UTF_8));
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                // IOException is turned into FileNotFoundException, the only checked exception
                // openFile may throw.
                throw new FileNotFoundException(e.toString());
            }
        }
    }

    static void add(Uri collection, String title, String mime, String album) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.TITLE, title);
        row.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        // Every row gets the same size, date, duration and ALBUM_ID 7; the ID comes back later in
        // the albumart/7 thumbnail URI.
        row.put(MediaStore.MediaColumns.SIZE, 40);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, 1700000000);
        row.put(MediaStore.MediaColumns.DURATION, 61000);
        row.put(MediaStore.Audio.AudioColumns.ALBUM, album);
        row.put(MediaStore.Audio.AudioColumns.ALBUM_ID, 7);
        row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, album);
        RuntimeEnvironment.getApplication().getContentResolver().insert(collection, row);
    }

    /** Runs a Browse or Search of the app's ContentDirectory; keeps its TotalMatches. */
    DIDLContent call(boolean browse, String id, String criteria, BrowseFlag flag, long first, long max) throws Exception {
        CompletableFuture<DIDLContent> result = new CompletableFuture<>();
        ActionCallback action = browse ? new Browse(directory, id, flag, "*", first, max) {
            public void received(ActionInvocation invocation, DIDLContent didl) {
                // TotalMatches is stored before the future completes, so total is already set when
                // result.get returns.
                total = ((UnsignedIntegerFourBytes) invocation.getOutput("TotalMatches").getValue()).getValue();
                result.complete(didl);
            }
            public void updateStatus(Status status) {
            }
            public void failure(ActionInvocation invocation, UpnpResponse response, String message) {
                result.completeExceptionally(new AssertionError(message));
            }
        } : new Search(directory, id, criteria, "*", first, max) {
            public void received(ActionInvocation invocation, DIDLContent didl) {
                result.complete(didl);
            }
            public void updateStatus(Status status) {
            }
            public void failure(ActionInvocation invocation, UpnpResponse response, String message) {
                result.completeExceptionally(new AssertionError(message));
            }
        };
        controlPoint.getControlPoint().execute(action);
        // Waits up to 20 s; when no callback arrives in time, get throws TimeoutException.
        return result.get(20, TimeUnit.SECONDS);
    }

    DIDLContent children(String id, long first, long max) throws Exception {
        return call(true, id, null, BrowseFlag.DIRECT_CHILDREN, first, max);
    }

    String child(String id, String title) throws Exception {
        // Only the first 100 children are searched; a title further down is reported as missing.
        for (Container container : children(id, 0, 100).getContainers())
            if (container.getTitle().equals(title))
                return container.getId();
        throw new AssertionError("no " + title + " in " + id);
    }

    static List<String> titles(List<? extends DIDLObject> objects) {
        List<String> titles = new ArrayList<>();
        for (DIDLObject object : objects)
            titles.add(object.getTitle());
        return titles;
    }

    static HttpURLConnection get(Object url) throws IOException {
        // Proxy.NO_PROXY skips the proxy settings from startFeedServer, so the request goes
        // straight to the app's HTTP server.
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection(Proxy.NO_PROXY);
        assertEquals(url.toString(), 200, connection.getResponseCode());
        return connection;
    }

    static String text(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void aControlPointBrowsesAndSearchesThePhonesMediaAndFetchesIt() throws Exception {
        // The provider is registered before rows are added, so the inserts reach Media.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        for (String title : new String[] {"Tone A", "Tone B", "Chime"})
            add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, title, "audio/wav", "Tones");
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Clip", "video/mp4", "Movies");
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Red", "image/png", "Camera");
        Host.connectWifi();
        Host.startFeedServer();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup();

        // another control point on the network finds the media server and browses it
        controlPoint = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration());
        controlPoint.startup();
        // A fresh MediaServerDevice on the same application context is built only to read the UDN;
        // the test relies on it being the same UDN as the running server's.
        UDN udn = new MediaServerDevice(RuntimeEnvironment.getApplication(), null).getUdn();
        controlPoint.getControlPoint().search();
        Host.await("the media server", () -> controlPoint.getRegistry().getRemoteDevice(udn, true) != null, 60000);
        RemoteDevice server = controlPoint.getRegistry().getRemoteDevice(udn, true);
        directory = server.findService(new UDAServiceType("ContentDirectory"));
        assertEquals(Arrays.asList("Queue", "Recent", "This device"), titles(children("0", 0, 100).getContainers()));
        String music = child(child("0", "This device"), "Music");
        String all = child(music, "All");
        // Starting index 1 with a count of 1 skips Tone A and returns Tone B, while TotalMatches
        // still counts all 3.
        DIDLContent page = children(all, 1, 1);
        assertEquals(Arrays.asList("Tone B"), titles(page.getItems()));
        assertEquals(3, total);
        // a requested count of 0 asks for all
        assertEquals(Arrays.asList("Tone A", "Tone B", "Chime"), titles(children(all, 0, 0).getItems()));
        String id = page.getItems().get(0).getId();
        assertEquals(Arrays.asList("Tone B"), titles(call(true, id, null, BrowseFlag.METADATA, 0, 1).getItems()));
        // An unknown ID returns an empty result with TotalMatches 0, not a failure.
        assertEquals(0, call(true, "no-such-id", null, BrowseFlag.METADATA, 0, 1).getItems().size());
        assertEquals(0, total);
        // "chi" finds "Chime" only, so the contains match ignores case and excludes the two tones.
        assertEquals(Arrays.asList("Chime"), titles(call(false, "0", AUDIO + "\"chi\"", null, 0, 100).getItems()));
        // An empty contains string matches every video, here only "Clip".
        assertEquals(Arrays.asList("Clip"), titles(call(false, "0",
                "upnp:class derivedfrom \"object.item.videoItem\" and @refID exists false and dc:title contains \"\"", null, 0, 100).getItems()));
        // playlists: the queue
        QueueContainer.getInstance().getOrAddItem("http://videos.example/media/clip.mp4", MimeType.valueOf("video/mp4"), "Queued", null);
        assertEquals(Arrays.asList("Queued"), titles(call(false, "0",
                "upnp:class derivedfrom \"object.container.playlistContainer\" and @refID exists false", null, 0, 100).getItems()));

        // the items' URLs: the media (/content), its album art (/thumbnail), the folder's icon (/asset)
        DIDLObject item = page.getItems().get(0);
        HttpURLConnection media = get(item.getFirstResource().getValue());
        assertEquals("audio/wav", media.getContentType());
        // Tone B was the second audio row inserted, so its content URI ends in 2, and
        // Media.openFile wrote that URI as the body.
        assertEquals("content://media/external/audio/media/2", text(media));
        Object art = item.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
        assertTrue(art.toString(), art.toString().contains("/thumbnail/"));
        assertEquals("content://media/external/audio/albumart/7", text(get(art)));
        Object icon = call(true, music, null, BrowseFlag.METADATA, 0, 1).getContainers().get(0)
                .getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
        HttpURLConnection asset = get(icon);
        assertEquals("image/png", asset.getContentType());
        // Bytes 1 to 3 of the PNG signature spell "PNG", so the folder icon is served as real PNG
        // data.
        assertTrue(text(asset).startsWith("PNG", 1));
        // a photo's thumbnail: the media store's picture, scaled down to the thumbnail size
        DIDLObject photo = children(child(child(child("0", "This device"), "Photos"), "All"), 0, 1).getItems().get(0);
        HttpURLConnection thumbnail = get(photo.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class));
        assertEquals("image/jpeg", thumbnail.getContentType());
        // The thumbnail comes back as JPEG although the source is PNG, and it is scaled from 1024
        // to 512 pixels wide.
        assertEquals(512, ImageIO.read(thumbnail.getInputStream()).getWidth());
    }
}
