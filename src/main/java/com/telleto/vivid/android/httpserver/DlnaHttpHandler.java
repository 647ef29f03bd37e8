/*
 * Serves GET and HEAD requests from DLNA renderers for media in the library: it maps the request
 * path to a library resource or a queued proxy URL, then answers from a local stream or relays the
 * upstream HTTP response through OkHttp. Request headers steer the work: a DLNA content-features
 * request appends "/DLNA" to the path, Range is forwarded or applied locally, and X-AV-Client-Info
 * supplies a client name for proxy lookup. For "/DLNA" paths, resolveHls turns an HLS playlist
 * into one continuous stream through SegmentedInputStream. That stream prefetches segments on the
 * shared OkHttpClient and hands them over under its own lock.
 */
package com.telleto.vivid.android.httpserver;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;

import com.telleto.AppLog;
import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.browse.ItemFilter;
import com.telleto.vivid.browse.MediaContainer;
import com.telleto.vivid.browse.MediaResource;
import com.telleto.vivid.browse.QueueContainer;
import com.telleto.vivid.devices.DeviceManagerImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.item.Item;

public class DlnaHttpHandler implements HttpRequestHandler
{

    private static final Logger LOGGER = Logger.getLogger(DlnaHttpHandler.class.getName());

    /**
     * Given to the constructor and kept; handle takes its own HttpContext parameter of the same
     * name.
     */
    protected final Context context;
    /**
     * Resolves request paths and finds the MediaContainer that serves a path, by way of
     * getLibrary().
     */
    protected final ItemFilter library;

    /**
     * Shared by handle, resolveHls and SegmentedInputStream, so all upstream calls use the same
     * timeouts and connection pool.
     */
    OkHttpClient httpClient;


    public DlnaHttpHandler(Context context, ItemFilter library)
    {
        this.context = context;
        this.library = library;

        // Sixty-second connect and read limits apply to every upstream request, including segment
        // prefetches.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        // JVM-wide system property, so it affects every HttpURLConnection in the process, not only
        // this handler.
        System.setProperty("http.keepAlive", "true");

        // Raises this class's logger to SEVERE, so the info and fine messages below are dropped
        // unless the level is lowered again.
        LOGGER.setLevel(Level.SEVERE);

    }


    /**
     * Carries one body through the pipeline: where it comes from, its stream, size, type and the
     * extra request headers to send upstream.
     */
    class MediaResponse {

        String url;
        public InputStream stream;
        /**
         * -1 means unknown and makes InputStreamEntity send the body chunked; for queued HLS
         * segments, -1 also means prefetch has not yet started the request.
         */
        public long length = -1;
        public String mimeType;
        public  long duration;
        public Map<String, String> headers;

        /**
         * Cached by SegmentedInputStream.newCall, so a segment's prefetch and a later cancel act
         * on the same Call.
         */
        Call call;


    }

    /**
     * Follows an HLS master playlist to its highest-bitrate variant, or joins the
     * segments of a media playlist into one stream. Other responses are returned unchanged.
     */
    MediaResponse resolveHls(MediaResponse mrIn)
    {
        MediaResponse rv = mrIn;

        // Any other content type returns the input untouched, and handle then treats it as a plain
        // relay.
        if (mrIn.mimeType.contains("application/vnd.apple.mpegurl")) {


            HlsPlaylistParser parser = new HlsPlaylistParser();

            try {


                // Parsing reads the playlist stream; the URL is the base the parser uses for the
                // entries.
                HlsPlaylist playlist = parser.parse(Uri.parse(mrIn.url), mrIn.stream);


                if (playlist instanceof HlsMasterPlaylist) {


                    String url = null;
                    HlsMasterPlaylist master = (HlsMasterPlaylist) playlist;

                    HlsMasterPlaylist.HlsUrl variant = null;


                    // The first variant seeds the choice and a later one replaces it only with a
                    // strictly higher bitrate, so on a tie the earlier one stays. An empty variant
                    // list leaves variant null, and the next line throws into the catch, which
                    // returns the input unchanged.
                    for (HlsMasterPlaylist.HlsUrl candidate : master.variants) {
                        if (variant == null || candidate.format.bitrate > variant.format.bitrate) {
                            variant = candidate;
                        }
                    }


                    String variantUrl = variant.url;

                    if (Uri.parse(variantUrl).isRelative()) {

                        URL base = new URL(mrIn.url);

                        url = new URL(base, variantUrl).toString();

                    } else {

                        url = variantUrl;

                    }


                    Request.Builder builder = new Request.Builder().url(url).addHeader("Connection", "Keep-Alive");


                    // Resource headers are sent again with the variant request, as they were with
                    // the master.
                    if (mrIn.headers != null) {

                        for (Map.Entry<String, String> entry : mrIn.headers.entrySet()) {
                            builder.addHeader(entry.getKey(), entry.getValue());
                        }
                    }


                    Request request = builder.build();

                    Response response = httpClient.newCall(request).execute();




                    // The variant response is parsed again through recursion, so a master that
                    // points to a media playlist ends as the joined segment stream.
                    MediaResponse mr = new MediaResponse();
                    mr.headers = mrIn.headers;
                    mr.url = url;
                    mr.stream = response.body().byteStream();
                    mr.length = response.body().contentLength();
                    mr.mimeType = response.body().contentType().toString();

                    return resolveHls(mr);

                } else if (playlist instanceof HlsMediaPlaylist) {

                    HlsMediaPlaylist media = (HlsMediaPlaylist) playlist;

                    Deque<MediaResponse> streams = new LinkedList<>();


                    // Segments are only queued here; SegmentedInputStream opens them later, in the
                    // same order.
                    for (HlsMediaPlaylist.Segment segment : media.segments) {
                        MediaResponse mr = new MediaResponse();


                        String url;


                        if (Uri.parse(segment.url).isRelative()) {

                            URL base = new URL(mrIn.url);

                            url = new URL(base, segment.url).toString();

                        } else {

                            url = segment.url;

                        }

                        mr.url = url;


                        mr.headers = mrIn.headers;

                        streams.addLast(mr);


                    }


                    // The constructor fetches the first segment at once and starts prefetching, so
                    // network errors surface here and land in the catch below.
                    SegmentedInputStream sis = new SegmentedInputStream(streams);


                    MediaResponse mr = new MediaResponse();

                    mr.stream = sis;
                    // Stays -1 unless the playlist has exactly one segment, so the joined body is
                    // usually sent without a length.
                    mr.length = sis.getTotalLength();
                    mr.mimeType = "video/mp4";
                    // durationUs is in microseconds, and handle sends it as X-Content-Duration.
                    mr.duration = media.durationUs;

                    rv = mr;


                }

            } catch (Exception e) {
                // On any parse or fetch error, rv still holds the input, so the caller falls back
                // to relaying the original response.
                e.printStackTrace();
            }


        }


        return rv;
    }


    public ItemFilter getLibrary() {
        return library;
    }


    /**
     * Only GET and HEAD are handled; any other method reaches the MethodNotSupportedException at
     * the end. Every branch sets the status and entity on response and returns.
     */
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {

        try {
            Uri uri = Uri.parse(request.getRequestLine().getUri());
            String path = uri.getPath();

            String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);

            LOGGER.info(method + " request for " + uri);

            // Used only for logging; a header that is missing or fails to read leaves "Unknown".
            String userAgent = "Unknown";

            try {
                Header h = request.getFirstHeader("User-Agent");
                if (h != null) {

                    userAgent = h.getValue();

                    AppLog.log("Proxy", method, userAgent);
                }
            } catch (Exception e) {

            }

            // Prefer the active renderer's display string over the raw User-Agent
            String targetUa = userAgent;

            try {

                // When a renderer is active, its display string replaces the User-Agent in the log
                // entries written below.
                if (DeviceManagerImpl.peekInstance() != null) {
                    if (DeviceManagerImpl.peekInstance() != null && DeviceManagerImpl.peekInstance().getActiveRenderer() != null) {
                        targetUa = DeviceManagerImpl.peekInstance().getActiveRenderer().getDisplayString();
                    }
                }

                if (targetUa != userAgent) AppLog.log("UA", targetUa, userAgent);

            } catch (Exception e) {

            }

            if (method.equals("GET") || method.equals("HEAD")) {

                // mappedUri is used only for the thumbnail check and the ETag; later lookups use
                // path, which the header loop can still change.
                String mappedUri = getLibrary().resolvePath(uri.getPath());


                MediaResponse mr = new MediaResponse();


                Header[] headers = request.getAllHeaders();

                String proxyUrl = null;

                String ua = null;
                long start = 0;
                long end = -1;
                String range = null;


                String acceptEncoding = null;


                for (Header header : headers) {

                    String name = header.getName();

                    if (name == null) continue;

                    // A value of "1" appends "/DLNA" to path. That changes the container,
                    // protocol-info and proxy lookups, and enables HLS resolution after the
                    // upstream fetch.
                    if (name.equalsIgnoreCase("getcontentFeatures.dlna.org")) {

                        String ss = header.getValue();

                        if (ss.equals("1")) {
                            if (!path.endsWith("/DLNA")) {
                                path += "/DLNA";
                            }
                        }


                    } else if (name.equalsIgnoreCase("Range")) {


                        // range keeps the raw header for forwarding upstream, while start and end
                        // are parsed only for serving a local stream.
                        String r = header.getValue();


                        String value = null;
                        range = r;
                        if (r != null) {
                            if (r.startsWith("bytes=")) {
                                value = r.substring("bytes=".length());
                            }
                        }


                        if (value != null) {
                            int pos = value.indexOf('-');
                            // Needs a digit before the dash: "bytes=100-199" gives start 100 and
                            // end 199, while a suffix form such as "bytes=-500" has the dash at 0
                            // and keeps start 0 and end -1.
                            if (pos > 0) {
                                String startStr = value.substring(0, pos);
                                String endStr = value.substring(pos + 1);
                                try {
                                    start = Long.parseLong(startStr);
                                } catch (NumberFormatException ignored) {
                                    continue;
                                }
                                // An open end, as in "bytes=100-", fails to parse and leaves end
                                // at -1, which later means "to the last byte".
                                try {
                                    end = Long.parseLong(endStr);
                                } catch (NumberFormatException ignored) {
                                }
                            }
                        }


                    } else if (name.equalsIgnoreCase("Accept-Encoding")) {


                        acceptEncoding = header.getValue();


                    } else if (name.equalsIgnoreCase("X-AV-Client-Info")) {

                        try {
                            // Only an element named "av" is used; any other shape skips the header
                            // without failing the request.
                            HeaderElement elems[] = header.getElements();
                            if (elems.length > 0) {

                                if (elems[0].getName().equals("av")) {

                                    StringBuilder s = new StringBuilder();

                                    try {
                                        // Builds ua as "cn mn" from the element's parameters; if
                                        // either parameter is missing, ua stays null.
                                        ua = s.append(elems[0].getParameterByName("cn").getValue())
                                                .append(" ")
                                                .append(elems[0].getParameterByName("mn").getValue())
                                                .toString();
                                    } catch (Exception e) {
                                    }


                                } else {

                                    continue;

                                }

                            } else {
                                continue;
                            }

                        } catch (Exception e) {
                            continue;
                        }


                    }


                }


                // These DLNA and CORS headers go on every GET and HEAD answer, including the 404s
                // further down.
                response.addHeader("transferMode.DLNA.ORG", "Streaming");
                response.addHeader("realTimeInfo.dlna.org", "DLNA.ORG_TLAG=*");
                response.addHeader("Access-Control-Allow-Headers", "X-Requested-With");
                response.addHeader("Access-Control-Allow-Origin", "*");

                // Thumbnails skip the library lookup and are always relayed from the proxy URL as
                // JPEG.
                if (mappedUri.contains("thumbnail")) {


                    response.addHeader("contentFeatures.dlna.org", "DLNA.ORG_PN=JPEG_TN;DLNA.ORG_OP=00;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=00D00000000000000000000000000000");
                    mr.mimeType = "image/jpeg";

                    proxyUrl = QueueContainer.getInstance().fromProxyUrl(path, ua);


                } else {

                    // Tries the path first and then the full request URI, query string included.
                    MediaContainer container = getLibrary().findContainer(path);

                    if (container == null) {
                        container = getLibrary().findContainer(uri.toString());
                    }


                    Item item = null;

                    if (container != null) {

                        MediaResource res = container.getResource(uri);


                        // A known container that has no resource for this URI ends the request
                        // with 404.
                        if (res == null) {

                            response.setStatusCode(404);
                            return;

                        } else {

                            mr.stream = res.getStream();
                            mr.headers = res.getHeaders();
                            item = res.getItem();
                            mr.mimeType = res.getMimeType();
                            mr.length = res.getLength();


                        }


                        // A resource without a local stream is relayed from the proxy URL, with
                        // its own headers still sent upstream.
                        if (mr.stream == null) {


                            proxyUrl = QueueContainer.getInstance().fromProxyUrl(path, ua);
                        }


                    } else {

                        // No container matched, so the path is looked up in the queue's proxy
                        // mapping instead.
                        proxyUrl = QueueContainer.getInstance().fromProxyUrl(path, ua);
                        Item itemThis = QueueContainer.getInstance().findProxyItem(proxyUrl);


                        if (itemThis != null) {
                            item = itemThis;
                        }


                    }

                    // Without an item there is no protocol info; a local stream is still sent as a
                    // plain 200 with no range handling, and anything else is a 404.
                    if (item == null) {


                        if (mr.stream != null) {

                            InputStreamEntity entity = new InputStreamEntity(mr.stream, mr.length);
                            entity.setContentType(mr.mimeType.toString());
                            response.setEntity(entity);
                            response.setStatusCode(200);
                            return;
                        }

                        LOGGER.fine("Object not found, returning 404");

                        AppLog.log("Proxy Failed", "obj not found", targetUa, 404);

                        response.setStatusCode(404);
                        return;
                    }


                    // Without resource headers, the item's metadata map is used; its entries
                    // become request headers on the upstream call.
                    if (mr.headers == null) {

                        mr.headers = MediaUtils.getMetadataMap(item);
                    }


                    // Chosen by item and path, so the "/DLNA" suffix can select a different
                    // protocol info; its MIME type replaces the one from the resource.
                    ProtocolInfo pi = MediaUtils.findProtocolInfo(item, path);
                    if (pi == null) {
                        LOGGER.fine("Object not found, returning 404");

                        AppLog.log("Proxy Failed", "pi not found", targetUa, 404);

                        response.setStatusCode(404);
                        return;
                    }


                    mr.mimeType = pi.getContentFormatMimeType().toString();

                    // An additional-info value of "*" is replaced by "DLNA.ORG_OP=00"; any other
                    // value is sent as it is.
                    response.addHeader("contentFeatures.DLNA.ORG", "*".equals(pi.getAdditionalInfo()) ? "DLNA.ORG_OP=00" : pi.getAdditionalInfo());

                }

                // For in-memory bodies the remaining byte count is the exact length, whatever the
                // resource reported.
                if (mr.stream instanceof ByteArrayInputStream) {
                    mr.length = ((ByteArrayInputStream) mr.stream).available();
                }


                // HEAD answers from the known length and type alone and never contacts upstream.
                if (method.equals("HEAD")) {


                    LengthOnlyEntity entity = new LengthOnlyEntity(mr.length);
                    entity.setContentType(mr.mimeType);
                    response.setEntity(entity);
                    response.setStatusCode(200);
                    return;

                }


                // No local stream: the body is relayed from proxyUrl, and every path in this block
                // returns.
                if (mr.stream == null) {


                    mr.url = proxyUrl;

                    URL url = new URL(proxyUrl);


                    // A URL without a protocol cannot be fetched, so the request ends with 404.
                    if (url.getProtocol() == null || url.getProtocol().length() == 0) {
                        response.setStatusCode(404);
                        return;

                    }


                    boolean fallback = false;

                    Response upstreamResponse = null;
                    // Up to five attempts; the first success breaks out. After the first failure
                    // every later attempt also asks for an identity encoding, and only failures
                    // after that are logged.
                    for (int k = 0; k < 5; k++) {

                        Request.Builder builder = new Request.Builder().url(url).method(method, null).addHeader("Connection", "Keep-Alive");

                        if (acceptEncoding != null) {
                            builder.addHeader("Accept-Encoding", acceptEncoding);
                        }

                        // After a failed attempt, ask the upstream server for an unencoded body
                        if (fallback) {
                            builder.addHeader("Accept-Encoding", "identity;q=1, *;q=0;");
                        }


                        if (range != null) {
                            builder.addHeader("Range", range);
                        }

                        if (mr.headers != null) {

                            for (Map.Entry<String, String> entry : mr.headers.entrySet()) {
                                builder.addHeader(entry.getKey(), entry.getValue());
                            }
                        }


                        try {

                            Request upstreamRequest = builder.build();


                            upstreamResponse = httpClient.newCall(upstreamRequest).execute();


                            mr.stream = upstreamResponse.body().byteStream();
                            mr.length = upstreamResponse.body().contentLength();

                            break;


                        } catch (Exception e) {


                            // upstreamResponse may hold a response from an attempt that failed
                            // after execute, so the logged code can be real rather than -1.
                            if (fallback) {
                                AppLog.log("Proxy Failed", e.getMessage(), targetUa, upstreamResponse == null ? -1 : upstreamResponse.code());
                                e.printStackTrace();

                            } else {
                                fallback = true;
                            }

                            continue;

                        }


                    }


                    // Null only when no attempt got as far as a response; the client then receives
                    // 502.
                    if (upstreamResponse == null) {
                        response.setStatusCode(502);
                        return;

                    }


                    if (mr.stream != null) {


                        // The upstream content type replaces the protocol-info MIME type when the
                        // upstream sends one.
                        if (upstreamResponse.body().contentType() != null) {
                            mr.mimeType = upstreamResponse.body().contentType().toString();
                        }


                        MediaResponse resolved = mr;

                        // HLS resolution is tried only for "/DLNA" paths; resolveHls returns its
                        // argument for anything that is not a playlist or fails to parse.
                        if (path.endsWith("/DLNA")) {
                            resolved = resolveHls(mr);

                        }


                        // A different object means a playlist was resolved, so the joined stream
                        // is sent as 206 in place of the relayed upstream body and headers.
                        if (resolved != mr) {

                            response.addHeader("X-Content-Duration", Long.toString(resolved.duration));
                            response.addHeader("Accept-Ranges", "bytes");

                            InputStreamEntity entity = new InputStreamEntity(resolved.stream, resolved.length);
                            entity.setContentType(resolved.mimeType);


                            response.setStatusLine(HttpVersion.HTTP_1_1, 206, "Partial Content");
                            response.setEntity(entity);

                            return;

                        }


                        Headers upstreamHeaders = upstreamResponse.headers();

                        // Upstream headers are copied only for non-playlist bodies, so a playlist
                        // passed through unresolved goes out without them.
                        if (!mr.mimeType.contains("application/vnd.apple.mpegurl") && !mr.mimeType.contains("application/x-mpegURL")) {
                            for (String name : upstreamHeaders.names()) {
                                for (String hvalue : upstreamHeaders.values(name)) {

                                    if (name != null) {


                                        try {

                                            // Length, type and transfer encoding come from the
                                            // local entity, and the local server and CORS headers
                                            // were already set above, so the upstream copies are
                                            // dropped.
                                            if (name.equalsIgnoreCase("Content-Length") || name.equalsIgnoreCase("Content-Type") || name.equalsIgnoreCase("Server") || name.equalsIgnoreCase("Transfer-Encoding") || name.equalsIgnoreCase("Access-Control-Allow-Origin"))
                                                continue;


                                            response.addHeader(name, hvalue);

                                        } catch (Exception e) {
                                            LOGGER.info("Exception:" + e.getMessage());

                                            response.setStatusCode(200);
                                            AppLog.log("Proxy Succeeded", targetUa, url.toString(), 200);
                                        }

                                    }


                                }
                            }


                        }


                        InputStreamEntity entity = new InputStreamEntity(mr.stream, mr.length);
                        entity.setContentType(mr.mimeType);
                        response.setEntity(entity);


                        try {

                            int responseCode = upstreamResponse.code();
                            String responseMsg = upstreamResponse.message();


                            // Mirrors the upstream status, so a 206 answer to a forwarded Range
                            // reaches the renderer as 206.
                            response.setStatusLine(HttpVersion.HTTP_1_1, responseCode, responseMsg);


                            AppLog.log("Proxy Succeeded", targetUa, url.toString(), responseCode);

                        } catch (Exception e) {
                            // fall back to a plain 200 status

                            LOGGER.info(response.getStatusLine().toString());

                            response.setStatusCode(200);
                            AppLog.log("Proxy Succeeded", targetUa, url.toString(), 200);
                        }

                        return;

                    } else {

                        return;

                    }
                }


                // Reached only for a local stream, because the relay block always returns; a
                // header without a parsed start serves from 0.
                if (range != null) {
                    if (start >= 0) {
                        // The ETag is the hex hash code of the mapped path, so it is the same for
                        // every range of one resource.
                        String requestedEtag = Integer.toHexString(mappedUri.hashCode());

                        // A start at or past the end gets 416; for example, length 1000 and start
                        // 1000.
                        if (start >= mr.length) {
                            response.setStatusLine(HttpVersion.HTTP_1_1, 416, "");
                            response.addHeader("Content-Range", "bytes 0-0/" + mr.length);
                            response.addHeader("ETag", requestedEtag);
                            return;
                        }

                        // For length 1000 and "bytes=100-", endOffset is 999 and chunkSize is 900;
                        // with "bytes=100-199" it is 100.
                        long endOffset = end < 0 ? mr.length - 1 : end;
                        long chunkSize = endOffset - start + 1;
                        if (chunkSize < 0) {
                            chunkSize = 0;
                        }

                        response.setHeader("Accept-Ranges", "bytes");
                        response.setHeader("Connection", "keep-alive");
                        response.addHeader("Content-Range", "bytes " + start + "-" + endOffset + "/" + mr.length);
                        response.addHeader("ETag", requestedEtag);

                        // Positions the stream at the range start; the entity then sends at most
                        // chunkSize bytes.
                        mr.stream.skip(start);
                        InputStreamEntity entity = new InputStreamEntity(mr.stream, chunkSize);
                        entity.setContentType(mr.mimeType.toString());

                        response.setEntity(entity);
                        response.setStatusLine(HttpVersion.HTTP_1_1, 206, "Partial Content");

                        return;
                    }
                }


                // No Range header, or one without a usable start: the whole local stream is sent
                // with its known length.
                InputStreamEntity entity = new InputStreamEntity(mr.stream, mr.length);
                entity.setContentType(mr.mimeType.toString());
                response.setEntity(entity);
                response.setStatusCode(200);
                return;

            }


            throw new MethodNotSupportedException(method + " method not supported");


        } catch (Throwable e) {

            throw e;
        }
    }


    /**
     * Plays a queue of media segments back to back as one stream, fetching the
     * following segments ahead of time.
     */
    public class SegmentedInputStream extends InputStream
    {

        /**
         * Segments not yet playing, in playlist order; the head is the next to read, and prefetch
         * scans from the head.
         */
        private final Deque<MediaResponse> pending;

        InputStream current;
        /**
         * Set once in the constructor and returned by getTotalLength, which resolveHls uses as the
         * entity length.
         */
        long totalLength;
        String contentType = null;

        int offset;

        /**
         * The deque must not be empty: removeFirst would throw NoSuchElementException, which
         * resolveHls catches.
         */
        public SegmentedInputStream(Deque<MediaResponse> streams) throws IOException {
            this.pending = streams;

            // Taken before the first segment is removed, so it counts every segment.
            int size = streams.size();


            final MediaResponse first = pending.removeFirst();


            // Each call starts the earliest segment that has not been requested, so up to ten
            // segments download ahead of the first.
            for (int i = 0; i < 10; i++) {
                prefetch();
            }


            // The first segment is fetched synchronously, so reading can begin as soon as the
            // constructor returns.
            Response response = newCall(first).execute();

            current = response.body().byteStream();
            contentType = first.mimeType = response.body().contentType().toString();
            // known only for a single segment, as segments differ in size; -1 sends the stream chunked
            totalLength = size == 1 ? response.body().contentLength() : -1;


        }

        /**
         * Synchronized with prefetch callbacks and close, so a segment's stream is either set
         * before it is taken here or the callback sees the cancel.
         */
        private synchronized void advance() throws IOException {
            current.close();

            // After the last segment, current stays closed and the read methods return what it
            // gives.
            if (pending.size() == 0) {
                return;
            }

            final MediaResponse next = pending.removeFirst();
            current = next.stream;
            offset = 0;

            if (current == null) {
                // the prefetch has not completed or has failed, and its enqueued call cannot run again
                newCall(next).cancel();
                current = newCall(next).clone().execute().body().byteStream();
            }


            // Starts one more not-yet-requested segment to keep the prefetch window full.
            prefetch();
        }

        public long getTotalLength() {
            return totalLength;
        }


        /**
         * Builds the request once per segment and caches it on the MediaResponse, so later calls
         * return the same Call, which OkHttp can run only once.
         */
        Call newCall(MediaResponse mr) {


            if (mr.call != null) {
                return mr.call;
            }



            Request.Builder builder = new Request.Builder().url(mr.url).addHeader("Connection", "Keep-Alive");


            if (mr.headers != null) {

                for (Map.Entry<String, String> entry : mr.headers.entrySet()) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            }


            Request request = builder.build();

            mr.call = httpClient.newCall(request);

            return mr.call;
        }


        @Override
        public int available() throws IOException {
            // Returns 0 once no segments are queued, even if the last segment still has data.
            if (pending.isEmpty()) {
                return 0;
            }


            return current.available();
        }

        /**
         * Starts at most one download per call and never blocks; the response arrives on an OkHttp
         * thread.
         */
        void prefetch() {
            if (pending.size() == 0) {
                return;
            }

            // start fetching the first segment that has not been requested yet
            for (final MediaResponse mr : pending) {
                if (mr.length == -1) {


                    // Marks the segment as requested, so the next prefetch moves on to the
                    // following one.
                    mr.length = 0;


                    newCall(mr).enqueue(new Callback() {
                        @Override
                        public void onResponse(Call call, Response response) {


                            synchronized (SegmentedInputStream.this) {
                                // close() or advance() cancelled this call meanwhile: the segment is no longer read
                                if (call.isCanceled()) {
                                    response.close();
                                } else {
                                    mr.stream = response.body().byteStream();
                                }
                            }


                        }

                        // On failure mr.stream stays null, and advance then fetches that segment
                        // synchronously.
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }
                    });


                    break;

                }
            }


        }

        /**
         * Cancels the calls of every queued segment and closes any streams that have arrived,
         * leaving the deque empty.
         */
        @Override
        public synchronized void close() throws IOException {
            current.close();
            while (!pending.isEmpty()) {
                MediaResponse next = pending.removeFirst();
                if (next.call != null) {
                    next.call.cancel();
                }
                if (next.stream != null) {
                    next.stream.close();
                }
            }
        }

        @Override
        public int read() throws IOException {

            int next = -1;
            // Moves past ended segments until a byte arrives or none remain; -1 is returned only
            // after the last segment ends.
            while ((next = current.read()) == -1 && !pending.isEmpty()) {
                advance();
            }


            return next;
        }


        /**
         * A -1 from an ended segment is never returned while segments remain; the read is retried
         * on the next segment.
         */
        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {

            LOGGER.info("off: " + off + " len: " + len);
            LOGGER.info("streams.size(): " + pending.size());


            int result = current.read(b, off, len);


            LOGGER.info("result: " + result);


            if (pending.isEmpty()) {
                return result;
            }

            if (result == -1) {
                advance();
                return read(b, off, len);
            }

            return result;
        }

        /**
         * Skips across segment boundaries: a skip of zero or less is taken as the current
         * segment's end and moves on. The loop runs only while segments remain queued.
         */
        @Override
        public long skip(long n) throws IOException {
            long skipped = 0L;
            while (skipped < n && !pending.isEmpty()) {
                long s = current.skip(n - skipped);
                if (s > 0) {
                    skipped += s;
                } else {

                    advance();
                }
            }
            return skipped;
        }
    }

}
