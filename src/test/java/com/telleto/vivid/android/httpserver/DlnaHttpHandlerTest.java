/*
 * Exercises the media proxy end to end: the app is launched, a URL is queued in QueueContainer,
 * and the URL it returns is fetched with plain HttpURLConnection requests whose bodies and headers
 * are compared with what the source itself serves. Local com.sun HttpServer instances stand in for
 * remote servers where a test must see the headers the proxy sends, record the paths it fetches,
 * or serve an HLS playlist with relative paths. Only one such server lives at a time, in echo, and
 * tearDown stops it; requested collects every path it was asked for.
 */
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
import org.robolectric.RuntimeEnvironment;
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
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class DlnaHttpHandlerTest {
    static final String CLIP = "http://videos.example/media/clip.mp4", THUMB = "http://videos.example/thumb.jpg";
    ActivityController<MainActivity> main;
    HttpServer echo;
    /**
     * Synchronized because serveSegments' handler adds to it from a new thread per request while
     * the test thread reads it.
     */
    final List<String> requested = Collections.synchronizedList(new ArrayList<>());

    /**
     * Each part is null-checked because a test may fail before creating it; the local server is
     * stopped with no grace delay.
     */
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
        // The controller is kept in main so tearDown can close it; the wait then polls for up to
        // 30 seconds until QueueContainer has a server, since the tests fetch through that
        // server's URLs.
        com.telleto.vivid.views.AppWithTv app = new com.telleto.vivid.views.AppWithTv();
        app.launch(intent);
        main = app.controller;
        Host.await("the proxy", () -> QueueContainer.getInstance().getServer() != null, 30000);
        return QueueContainer.getInstance();
    }

    /**
     * Headers come as name, value pairs, so an odd count throws ArrayIndexOutOfBoundsException on
     * the last name. NO_PROXY sends the request straight to the local proxy whatever proxy the JVM
     * is set up with. Nothing is sent yet; getResponseCode or body starts the request.
     */
    static HttpURLConnection request(String url, String method, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        connection.setRequestMethod(method);
        connection.setReadTimeout(30000);
        for (int i = 0; i < headers.length; i += 2)
            connection.setRequestProperty(headers[i], headers[i + 1]);
        return connection;
    }

    /**
     * getInputStream throws for a status of 400 or more, so error responses are checked with
     * getResponseCode instead of this.
     */
    static byte[] body(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** The clip as the feed server has it. */
    static byte[] original(String url) throws IOException {
        // Fetched without going through the app, so the tests compare the proxy's output with what
        // the source serves.
        return body((HttpURLConnection) new URL(url).openConnection());
    }

    @Test
    public void theProxyRelaysAQueuedUrlWithItsHeadersRangeAndHead() throws Exception {
        QueueContainer queue = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        String proxy = queue.getOrAddItem(CLIP, MimeType.valueOf("video/mp4"), "Clip", THUMB).getFirstResource().getValue();
        byte[] clip = original(CLIP);
        assertArrayEquals(clip, body(request(proxy, "GET")));
        // The range is inclusive at both ends, hence 10 bytes, copyOfRange(10, 20), and a
        // Content-Range ending in the total length: a 1000 byte clip gives "bytes 10-19/1000".
        HttpURLConnection part = request(proxy, "GET", "Range", "bytes=10-19");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 10-19/" + clip.length, part.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(clip, 10, 20), body(part));
        // HEAD must give the same type as GET but an empty body.
        HttpURLConnection head = request(proxy, "HEAD");
        assertEquals(200, head.getResponseCode());
        assertEquals("video/mp4", head.getContentType());
        assertEquals(0, body(head).length);
        // The thumbnail has its own proxy URL from toThumbnailUrl and must keep the image type.
        HttpURLConnection thumbnail = request(queue.toThumbnailUrl(THUMB), "GET");
        assertEquals("image/jpeg", thumbnail.getContentType());
        assertArrayEquals(original(THUMB), body(thumbnail));
        // Replaces the item's number in the path with 99, which none of the few items queued here
        // has, so the proxy must answer 404 instead of relaying.
        assertEquals(404, request(proxy.replaceFirst("/proxy/\\d+", "/proxy/99"), "GET").getResponseCode());

        // the item's own headers go to the remote server (this one answers with the Referer it got)
        echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers every path with the Referer header it received as the body, so the test reads
        // back what the proxy sent upstream.
        echo.createContext("/", exchange -> {
            // String.valueOf turns a missing header into the text "null" instead of throwing.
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
        // The Referer is attached as item metadata after queueing, and the proxy must carry it on
        // its upstream request.
        MediaUtils.setMetadata(item, Collections.singletonMap("Referer", "http://videos.example/"));
        assertEquals("http://videos.example/", new String(body(request(item.getFirstResource().getValue(), "GET")), StandardCharsets.UTF_8));

        // a remote server that refuses the connection: the player is told so
        int closed;
        // Port 0 lets the OS pick a free port; closing the socket right away leaves a port with no
        // listener, so connecting to it should be refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        String gone = queue.getOrAddItem("http://127.0.0.1:" + closed + "/gone.mp4", MimeType.valueOf("video/mp4"), "Gone", null)
                .getFirstResource().getValue();
        // The proxy turns the failed upstream connection into a 502 response for the player.
        assertEquals(502, request(gone, "GET").getResponseCode());
    }

    /**
     * Serves an HLS stream under /live, paths relative, segments of different sizes; and /sN.ts
     * segments, the first request for /s1.ts held until another one comes. Gives its base URL.
     */
    String serveSegments() throws IOException {
        // again is released by the second /s1.ts request; held counts /s1.ts requests so that only
        // the first one waits.
        CountDownLatch again = new CountDownLatch(1);
        AtomicInteger held = new AtomicInteger();
        echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A thread per exchange is needed: with its default executor the server handles one
        // exchange at a time, so the held /s1.ts request would block the request meant to release
        // it.
        echo.setExecutor(command -> new Thread(command).start());
        echo.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            // getAndIncrement returns 0 only for the first /s1.ts request; it waits at most 10
            // seconds and is then served anyway, as it is after an interrupt.
            if (path.equals("/s1.ts") && held.getAndIncrement() == 0) {
                try {
                    again.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            } else if (path.equals("/s1.ts")) {
                again.countDown();
            }
            // Playlist paths are relative to their own file: httplive.m3u8 under /live/master.m3u8
            // is /live/httplive.m3u8, and httplive/0.ts there is /live/httplive/0.ts. Any other
            // path, such as /s3.ts, gets its own path as body.
            String body = path.equals("/live/master.m3u8") ? "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nhttplive.m3u8\n"
                    : path.equals("/live/httplive.m3u8") ? "#EXTM3U\n#EXTINF:2.0,\nhttplive/0.ts\n#EXTINF:2.0,\nhttplive/1.ts\n#EXT-X-ENDLIST\n"
                    : path.equals("/live/httplive/0.ts") ? "a short segment, " : path.equals("/live/httplive/1.ts") ? "then a longer one that ends it" : path;
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "video/mp2t");
            // The exact length makes a fixed Content-Length response, not a chunked one.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        echo.start();
        return "http://127.0.0.1:" + echo.getAddress().getPort();
    }

    @Test
    public void hlsSegmentsOfDifferentSizesGivenByRelativePathsAreJoined() throws Exception {
        QueueContainer queue = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The one variant has two segments of 17 and 30 bytes, each found through a relative path;
        // the proxy must fetch both and join them.
        String proxy = queue.getOrAddItem(serveSegments() + "/live/master.m3u8", MimeType.valueOf("application/vnd.apple.mpegurl"), "Live", null)
                .getFirstResource().getValue();
        HttpURLConnection stream = request(proxy, "GET");
        // The joined stream is answered with 206 even though no Range was asked.
        assertEquals(206, stream.getResponseCode());
        assertEquals("a short segment, then a longer one that ends it", new String(body(stream), StandardCharsets.UTF_8));
    }

    /** The second segment is still loading when the first one ends. */
    @Test
    public void theJoinedStreamReadsEverySegmentByteByByteAndFetchesNothingOnceClosed() throws Exception {
        String base = serveSegments();
        // Built directly from the application context, with null as its second argument.
        DlnaHttpHandler handler = new DlnaHttpHandler(RuntimeEnvironment.getApplication(), null);
        StringBuilder read = new StringBuilder();
        // Reading one byte at a time makes every read cross segment ends; since each /sN.ts body
        // is its own path, a result of exactly "/s0.ts/s1.ts" shows each segment came once and in
        // order despite the held /s1.ts request.
        try (InputStream in = joined(handler, base, 2)) {
            for (int b; (b = in.read()) != -1; )
                read.append((char) b);
        }
        assertEquals("/s0.ts/s1.ts", read.toString());
        // A 12 segment stream closed before any read must never have fetched its last segment;
        // only /s11.ts is checked.
        joined(handler, base, 12).close();
        assertFalse(requested.contains("/s11.ts"));
    }

    /**
     * Builds a SegmentedInputStream over MediaResponses for base/s0.ts up to
     * base/s(segments-1).ts, in that order, with only url set; both are inner classes, so each is
     * created through the handler.
     */
    static InputStream joined(DlnaHttpHandler handler, String base, int segments) throws IOException {
        Deque<DlnaHttpHandler.MediaResponse> streams = new LinkedList<>();
        for (int i = 0; i < segments; i++) {
            DlnaHttpHandler.MediaResponse segment = handler.new MediaResponse();
            segment.url = base + "/s" + i + ".ts";
            streams.add(segment);
        }
        return handler.new SegmentedInputStream(streams);
    }

    @Test
    public void aDlnaRendererGetsAnHlsStreamAsItsBestVariantsSegmentsJoined() throws Exception {
        QueueContainer queue = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        String master = "http://live.example/hls/master.m3u8";
        // Removing /DLNA from the queued URL gives the plain proxy path, which without the DLNA
        // header returns the playlist unchanged.
        String proxy = queue.getOrAddItem(master, MimeType.valueOf("application/vnd.apple.mpegurl"), "Live", null)
                .getFirstResource().getValue().replace("/DLNA", "");
        // a player that does not ask for DLNA gets the playlist itself
        assertArrayEquals(original(master), body(request(proxy, "GET")));

        // With getcontentFeatures.dlna.org set, the same URL answers as for a DLNA renderer: 206,
        // typed video/mp4, with the segments of the /hls/high variant joined.
        HttpURLConnection stream = request(proxy, "GET", "getcontentFeatures.dlna.org", "1");
        assertEquals(206, stream.getResponseCode());
        assertEquals("video/mp4", stream.getContentType());
        byte[] segment = original("http://live.example/hls/high/0.ts");
        byte[] joined = body(stream);
        // The length check takes twice the first segment's length, so it holds only while both
        // segments of this feed are the same size; each half is then compared with its own
        // segment.
        assertEquals(2 * segment.length, joined.length);
        assertArrayEquals(segment, Arrays.copyOfRange(joined, 0, segment.length));
        assertArrayEquals(original("http://live.example/hls/high/1.ts"), Arrays.copyOfRange(joined, segment.length, joined.length));
    }

    @Test
    public void aSharedFileIsServedToThePlayer() throws Exception {
        File file = File.createTempFile("shared", ".mp4");
        file.deleteOnExit();
        Files.write(file.toPath(), "a shared movie".getBytes(StandardCharsets.UTF_8));
        // Shares a file URI the way another app would, so the app must serve the file itself.
        launch(new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
        Intent[] player = new Intent[1];
        // The array lets the lambda keep the started intent; the wait ends once MainActivity has
        // started the player, whose data is the URL to fetch.
        Host.await("the player", () -> (player[0] = shadowOf(main.get()).getNextStartedActivity()) != null, 30000);
        HttpURLConnection served = request(player[0].getDataString(), "GET");
        assertEquals("video/mp4", served.getContentType());
        assertEquals("a shared movie", new String(body(served), StandardCharsets.UTF_8));
    }
}
