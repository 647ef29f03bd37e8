package com.telleto.vivid.activities;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.widget.ListView;

import com.telleto.vivid.R;
import com.telleto.vivid.browse.QueueContainer;
import com.telleto.vivid.browse.RecentContainer;
import com.telleto.vivid.host.Host;
import com.telleto.vivid.host.HostContext;
import com.telleto.vivid.views.AppWithTv;
import com.telleto.vivid.views.BrowserView;
import com.telleto.vivid.views.PlayToDialog;

import org.jupnp.support.model.item.Item;
import org.jupnp.util.MimeType;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static com.telleto.vivid.views.AppWithTv.renderer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Links and media shared with the app or opened in it (SEND and VIEW intents), and remote-control intents. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class SharedIntentTest {
    /**
     * Twelve bytes used as the shared video's whole content and as its reported size for id 7.
     */
    static final byte[] CLIP = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'};
    private final AppWithTv app = new AppWithTv();

    /** Another app's content provider, sharing one video (its stream is handed over by the host). */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // Id 7 reports the clip's true length. Any other id reports 3,000,000,000 bytes, which
            // is above Integer.MAX_VALUE (2,147,483,647), so the size must travel as a long.
            cursor.addRow(new Object[]{"Holiday.mp4", "7".equals(uri.getLastPathSegment()) ? CLIP.length : 3_000_000_000L});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "video/mp4"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @After
    public void tearDown() {
        app.close();
    }

    /** Starts the app as the intent does, and returns the activity it starts in turn (the player). */
    private Intent launchForPlayer(Intent intent) throws Exception {
        MainActivity activity = app.launch(intent);
        Intent[] started = new Intent[1];
        // A one-element array lets the lambda keep the intent it read, since an intent once read
        // is not returned again.
        Host.await("the player", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 30000);
        assertEquals(MediaPlayerActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** The app's own server, asked directly. */
    private static byte[] fetch(String url) throws IOException {
        // NO_PROXY sends the request straight to the app's server; the URL becomes the failure
        // message if the status is not 200.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        assertEquals(url, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void viewedStreamPlaysWithItsSubtitlesServedByTheApp() throws Exception {
        File srt = File.createTempFile("subs", ".srt");
        // One subtitle cue, one second long, reading Hello.
        Files.write(srt.toPath(), "1\n00:00:00,000 --> 00:00:01,000\nHello\n".getBytes("UTF-8"));
        String tone = "http://radio.example/media/tone.wav";
        Intent player = launchForPlayer(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(tone), "audio/wav")
                .putExtra("subs", new Parcelable[]{Uri.fromFile(srt)}));

        assertEquals(tone, player.getDataString());
        String subtitles = player.getStringExtra("subTitles");
        // The subtitles reach the player as a URL on the device's local address, not as the file
        // URI that was given.
        assertTrue(subtitles, subtitles.startsWith("http://" + Host.localAddress().getHostAddress() + ":"));
        assertArrayEquals(Files.readAllBytes(srt.toPath()), fetch(subtitles));
        // asked for as WebVTT, as the player and the Fire TV ask, they come converted; asked for in their own format, as they are
        assertEquals("WEBVTT\n\n1\n00:00:00.000 --> 00:00:01.000\nHello\n", new String(fetch(subtitles + "?format=vtt"), "UTF-8"));
        assertArrayEquals(Files.readAllBytes(srt.toPath()), fetch(subtitles + "?format=x-subrip"));
        // the feed's Sample Radio is free: the stream is in the recent list
        assertEquals(1, RecentContainer.getInstance().getItems().size());
    }

    @Test
    public void streamWithHeadersPlaysThroughTheAppsProxy() throws Exception {
        String chime = "http://radio.example/media/chime.wav";
        Intent player = launchForPlayer(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(chime), "audio/wav")
                .putExtra("headers", new String[]{"Referer", "http://radio.example/"}));

        // A stream that comes with headers is rewritten to a /proxy/ URL on the app's server, and
        // what that URL serves must equal the bytes of a direct read.
        assertTrue(player.getDataString(), player.getDataString().contains("/proxy/"));
        try (InputStream remote = new URL(chime).openStream()) { // through the feed server
            assertArrayEquals(remote.readAllBytes(), fetch(player.getDataString()));
        }
    }

    @Test
    public void sharedTextWithALinkOpensItInTheBrowser() throws Exception {
        MainActivity activity = app.launch(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at this http://videos.example/"));
        Host.await("the browser page", () -> activity.viewManager.getCurrentView() instanceof BrowserView
                && "http://videos.example/".equals(((BrowserView) activity.viewManager.getCurrentView()).getWebView().getUrl()), 30000);
    }

    @Test
    public void sharedContentIsServedByTheAppToThePlayer() throws Exception {
        Uri shared = Uri.parse("content://gallery/media/7");
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        // The resolver hands out CLIP for this URI, as a provider's input stream would.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(shared, () -> new ByteArrayInputStream(CLIP));
        Intent player = launchForPlayer(new Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, shared));

        assertEquals("video/mp4", player.getStringExtra("mimeType"));
        // The display name from the provider's query becomes the dc:title of the metadata.
        assertTrue(player.getStringExtra("metadata"), player.getStringExtra("metadata").contains("<dc:title>Holiday.mp4<"));
        assertArrayEquals(CLIP, fetch(player.getDataString()));

        // a video of over 2 GB is served with its size
        Uri big = Uri.parse("content://gallery/media/8");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(big, () -> new BufferedInputStream(new ByteArrayInputStream(CLIP)));
        // Sent to the running activity as a new intent, so the player intent is read from the
        // controller's activity.
        app.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, big));
        Intent[] started = new Intent[1];
        Host.await("the player", () -> (started[0] = shadowOf(app.controller.get()).getNextStartedActivity()) != null, 30000);
        HttpURLConnection head = (HttpURLConnection) new URL(started[0].getDataString()).openConnection(Proxy.NO_PROXY);
        head.setRequestMethod("HEAD");
        // A HEAD request must report the provider's full size; getContentLengthLong is needed
        // because getContentLength returns an int.
        assertEquals(3_000_000_000L, head.getContentLengthLong());
    }

    @Test
    public void sharedImageGoesToTheTvPickedInTheDialog() throws Exception {
        File photo = File.createTempFile("photo", ".png");
        Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        app.startTv().launch(AppWithTv.LAUNCHER); // running, with the TV found, when the photo is shared
        app.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
        // A shared image brings up a PlayToDialog listing the TVs found, and its one entry is
        // tapped.
        Host.await("the device dialog", () -> ShadowDialog.getLatestDialog() instanceof PlayToDialog, 30000);
        ListView devices = ShadowDialog.getLatestDialog().findViewById(R.id.deviceList);
        assertEquals(1, devices.getAdapter().getCount());
        devices.performItemClick(null, 0, 0);
        // sent() collects the URLs handed to the TV; the single URL must serve the photo's bytes.
        Host.await("the photo on the TV", () -> app.sent().size() == 1, 20000);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), fetch(app.sent().get(0)));
    }

    @Test
    public void remoteControlIntentsDriveTheTv() throws Exception {
        MainActivity activity = app.startTv().launch(AppWithTv.LAUNCHER);
        QueueContainer queue = QueueContainer.getInstance();
        // clips whose length the TV does not know: they play on until told otherwise
        Item first = queue.getOrAddItem("http://videos.example/media/clip.mp4", MimeType.valueOf("video/mp4"), "Clip", null);
        Item second = queue.getOrAddItem("http://talk.example/media/clip.mp4", MimeType.valueOf("video/mp4"), "Talk", null);
        activity.contentManager.showQueue();
        // The slide-show button of the queue page's action view starts playing the queue.
        activity.viewManager.getCurrentView().getActionView().findViewById(R.id.slideShow).performClick(); // play all
        // Both conditions must hold before any command is sent.
        Host.await("the first clip playing", () -> renderer().isPlaying() && renderer().canPause(), 20000);

        command("togglePlay", "Pause");
        // playNext must make the TV fetch the second clip, and playPrevious must make it fetch the
        // first again.
        command("playNext", "GET " + second.getFirstResource().getValue());
        command("playPrevious", "GET " + first.getFirstResource().getValue());
    }

    /** Sends the command as another app would, and waits for the TV to log a line that starts so. */
    private void command(String name, String told) throws InterruptedException {
        // Only lines logged after this size count, so an earlier matching line, such as a previous
        // Pause, cannot satisfy the wait.
        int before = app.tv.getLog().size();
        app.controller.newIntent(new Intent(Intent.ACTION_MAIN, Uri.parse("vivid://controller/" + name)));
        BooleanSupplier done = () -> app.tv.getLog().subList(before, app.tv.getLog().size()).stream().anyMatch(line -> line.startsWith(told));
        Host.await(name, done, 20000);
    }
}
