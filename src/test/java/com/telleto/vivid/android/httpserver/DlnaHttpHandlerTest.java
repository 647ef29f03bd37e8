package com.telleto.vivid.android.httpserver;

import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;
import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.activities.MainActivity;
import com.telleto.vivid.browse.QueueContainer;
import com.telleto.vivid.host.Host;
import com.telleto.vivid.host.HostContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.support.model.item.Item;
import org.jupnp.util.MimeType;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class DlnaHttpHandlerTest {
    static final String CLIP = "http://videos.example/media/clip.mp4", THUMB = "http://videos.example/thumb.jpg";
    ActivityController<MainActivity> main;
    HttpServer echo;

    @After
    public void tearDown() {
        if (echo != null)
            echo.stop(0);
        if (main != null)
            main.close();
        Host.shutdown();
    }

    /** Starts the app as the launcher (or a share) does and waits for its proxy. */
    QueueContainer launch(Intent intent) throws Exception {
        com.telleto.vivid.views.AppWithTv app = new com.telleto.vivid.views.AppWithTv();
        app.launch(intent);
        main = app.controller;
        Host.await("the proxy", () -> QueueContainer.getInstance().getServer() != null, 30000);
        return QueueContainer.getInstance();
    }

    static HttpURLConnection request(String url, String method, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        connection.setRequestMethod(method);
        connection.setReadTimeout(30000);
        for (int i = 0; i < headers.length; i += 2)
            connection.setRequestProperty(headers[i], headers[i + 1]);
        return connection;
    }

    static byte[] body(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** The clip as the feed server has it. */
    static byte[] original(String url) throws IOException {
        return body((HttpURLConnection) new URL(url).openConnection());
    }

    @Test
    public void theProxyRelaysAQueuedUrlWithItsHeadersRangeAndHead() throws Exception {
        QueueContainer queue = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        String proxy = queue.getOrAddItem(CLIP, MimeType.valueOf("video/mp4"), "Clip", THUMB).getFirstResource().getValue();
        byte[] clip = original(CLIP);
        assertArrayEquals(clip, body(request(proxy, "GET")));
        HttpURLConnection part = request(proxy, "GET", "Range", "bytes=10-19");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 10-19/" + clip.length, part.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(clip, 10, 20), body(part));
        HttpURLConnection head = request(proxy, "HEAD");
        assertEquals(200, head.getResponseCode());
        assertEquals("video/mp4", head.getContentType());
        assertEquals(0, body(head).length);
        HttpURLConnection thumbnail = request(queue.toThumbnailUrl(THUMB), "GET");
        assertEquals("image/jpeg", thumbnail.getContentType());
        assertArrayEquals(original(THUMB), body(thumbnail));
        assertEquals(404, request(proxy.replaceFirst("/proxy/\\d+", "/proxy/99"), "GET").getResponseCode());

        // the item's own headers go to the remote server (this one answers with the Referer it got)
        echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        echo.createContext("/", exchange -> {
            byte[] got = String.valueOf(exchange.getRequestHeaders().getFirst("Referer")).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            exchange.sendResponseHeaders(200, got.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(got);
            }
        });
        echo.start();
        Item item = queue.getOrAddItem("http://127.0.0.1:" + echo.getAddress().getPort() + "/movie.mp4",
                MimeType.valueOf("video/mp4"), "Movie", null);
        MediaUtils.setMetadata(item, Collections.singletonMap("Referer", "http://videos.example/"));
        assertEquals("http://videos.example/", new String(body(request(item.getFirstResource().getValue(), "GET")), StandardCharsets.UTF_8));
    }

    @Test
    public void aDlnaRendererGetsAnHlsStreamAsItsBestVariantsSegmentsJoined() throws Exception {
        QueueContainer queue = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        String master = "http://live.example/hls/master.m3u8";
        String proxy = queue.getOrAddItem(master, MimeType.valueOf("application/vnd.apple.mpegurl"), "Live", null)
                .getFirstResource().getValue().replace("/DLNA", "");
        // a player that does not ask for DLNA gets the playlist itself
        assertArrayEquals(original(master), body(request(proxy, "GET")));

        HttpURLConnection stream = request(proxy, "GET", "getcontentFeatures.dlna.org", "1");
        assertEquals(206, stream.getResponseCode());
        assertEquals("video/mp4", stream.getContentType());
        byte[] segment = original("http://live.example/hls/high/0.ts");
        byte[] joined = body(stream);
        assertEquals(2 * segment.length, joined.length);
        assertArrayEquals(segment, Arrays.copyOfRange(joined, 0, segment.length));
        assertArrayEquals(original("http://live.example/hls/high/1.ts"), Arrays.copyOfRange(joined, segment.length, joined.length));
    }

    @Test
    public void aSharedFileIsServedToThePlayer() throws Exception {
        File file = File.createTempFile("shared", ".mp4");
        file.deleteOnExit();
        Files.write(file.toPath(), "a shared movie".getBytes(StandardCharsets.UTF_8));
        launch(new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
        Intent[] player = new Intent[1];
        Host.await("the player", () -> (player[0] = shadowOf(main.get()).getNextStartedActivity()) != null, 30000);
        HttpURLConnection served = request(player[0].getDataString(), "GET");
        assertEquals("video/mp4", served.getContentType());
        assertEquals("a shared movie", new String(body(served), StandardCharsets.UTF_8));
    }
}
