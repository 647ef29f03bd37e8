// Stand-in for the feed and web server that the app's code names (the maker's server cannot be had),
// for running the app here. It answers the way an HTTP proxy is asked (absolute request URIs), so the
// app's outbound HTTP reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port> (with
// this machine's device addresses in http.nonProxyHosts) and no URL in the code changes. It serves:
// the feed that VividApp, Category and MediaSite parse (www.mediafeeds.example/static/mediasites.xml,
// any query), its pages, and five sites whose pages hold <video>/<audio> elements and links to
// sample media (WAV tones made at start), .m3u/.pls playlists, an HLS master playlist with two
// variants, and solid-colour thumbnails; HEAD and Range (206) on everything; the search provider's
// suggestions, computed from the site names, and its search page, also over HTTPS: a CONNECT to the
// tunnel port (-Dhttps.proxyHost/-Dhttps.proxyPort) is joined to its HTTPS side, which shows a
// certificate for the search provider's hosts made at start with keytool (trust getKeyStore(), PKCS12,
// password KEY_PASSWORD). Anything else is 404. The MP4
// clip and the HLS segments are only well-formed containers with no picture: nothing here decodes
// video. Start: java -cp <classes> standin.FeedServer [port] (0 or none = any free port; prints it, the
// tunnel port and the keystore's path).
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FeedServer {
    private static final Logger LOG = Logger.getLogger(FeedServer.class.getName());
    static final String FEED = "http://www.mediafeeds.example";
    /** The search provider's hosts (GoogleSearchProvider): suggestions on the first, the search page on the second. */
    static final String SUGGEST_HOST = "google.com", SEARCH_HOST = "www.google.com";
    public static final String KEY_PASSWORD = "standin";
    static final Pattern RANGE = Pattern.compile("bytes=(\\d{0,18})-(\\d{0,18})");
    /** name, host, kind (video, audio or live), category ids, colour, description, the site's other elements */
    static final String[][] SITES = {
        {"Sample Videos", "videos.example", "video", "video", "3366cc", "Short clips in MP4 and HLS",
            "<IsNew>true</IsNew><UA>Desktop</UA><RegularExpression>.*\\.mp4(\\?.*)?</RegularExpression><DownloadDisabled>false</DownloadDisabled><Visible>true</Visible>"},
        {"Sample Radio", "radio.example", "audio", "music", "cc6633", "Tones and playlists",
            "<IsFree>true</IsFree><PlayInline>true</PlayInline><InsertScript>javascript:{playto.setTitle(document.title);}</InsertScript>"},
        {"Live Streams", "live.example", "live", "live,video", "33aa55", "An adaptive stream in two bitrates",
            "<Hls>true</Hls><ForceProxy>true</ForceProxy><UseHeaders>true</UseHeaders>"},
        {"Music Library", "music.example", "audio", "music", "aa33aa", "More tones",
            "<AirPlay>true</AirPlay><KeepAds>true</KeepAds><UA>Mobile</UA><IsFree>false</IsFree>"},
        {"Talk Shows", "talk.example", "video", "video,live", "888833", "Talks on video", "<IsNew>false</IsNew>"},
    };

    private final HttpServer server;
    private final HttpsServer tlsServer;
    private final ServerSocket tunnel;
    private final File keyStore;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, String> types = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    public FeedServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        keyStore = File.createTempFile("feed", ".p12");
        keyStore.delete();
        keyStore.deleteOnExit();
        try {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keyStore.getPath(),
                "-storetype", "PKCS12", "-storepass", KEY_PASSWORD, "-keyalg", "RSA", "-validity", "30", "-dname", "CN=" + SUGGEST_HOST,
                "-ext", "SAN=dns:" + SUGGEST_HOST + ",dns:" + SEARCH_HOST).redirectErrorStream(true).start();
            keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
            if (keytool.waitFor() != 0)
                throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                keys.load(in, KEY_PASSWORD.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, KEY_PASSWORD.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            tlsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        tlsServer.createContext("/", this::handle);
        tlsServer.setExecutor(executor);
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        put(FEED + "/static/mediasites.xml", "text/xml; charset=utf-8", feed());
        StringBuilder list = new StringBuilder("<ul>");
        for (String[] s : SITES)
            list.append("<li><a href='http://").append(s[1]).append("/'><img src='http://").append(s[1])
                .append("/thumb.jpg' width='32'>").append(s[0]).append("</a></li>");
        list.append("</ul>");
        put(FEED + "/landing.html", "text/html; charset=utf-8", page("Media sites", list.toString()));
        put(FEED + "/help.html", "text/html; charset=utf-8", page("Help", "<p>Open a site, play a video or a tone, and send it to a device.</p>"));
        put(FEED + "/purchase.html", "text/html; charset=utf-8", page("Upgrade", "<p>Purchases are not available on this server.</p>"));
        put(FEED + "/receiver.html", "text/html; charset=utf-8", page("TV receiver", "<p>The TV receiver app is not available on this server.</p>"));
        put(FEED + "/purchase.png", "image/png", image(0xffcc00, "png"));
        put(FEED + "/category.png", "image/png", image(0x33aa55, "png"));
        put("http://" + SEARCH_HOST + "/", "text/html; charset=utf-8", page("Search", list
            + "<script>var q=decodeURIComponent(location.hash.replace(/^#q=/,'')).toLowerCase();"
            + "Array.prototype.forEach.call(document.querySelectorAll('li'),function(l){"
            + "if(l.textContent.toLowerCase().indexOf(q)<0)l.style.display='none';});</script>"));
        byte[] tone = wav(440), chime = wav(660), clip = mp4(4096), low = ts(10), high = ts(40);
        for (String[] s : SITES) {
            String site = "http://" + s[1];
            String player = s[2].equals("audio") ? "<audio controls src='/media/tone.wav'></audio>"
                : "<video controls poster='/thumb.jpg' src='" + (s[2].equals("live") ? "/hls/master.m3u8" : "/media/clip.mp4") + "'></video>";
            put(site + "/", "text/html; charset=utf-8", page(s[0], "<img src='/thumb.jpg' width='64'><p>" + s[5] + "</p>" + player
                + "<ul><li><a href='/media/clip.mp4'>Clip (MP4)</a></li><li><a href='/hls/master.m3u8'>Stream (HLS)</a></li>"
                + "<li><a href='/media/tone.wav'>Tone</a></li><li><a href='/media/chime.wav'>Chime</a></li>"
                + "<li><a href='/playlist.m3u'>Playlist (M3U)</a></li><li><a href='/playlist.pls'>Playlist (PLS)</a></li></ul>"));
            put(site + "/thumb.jpg", "image/jpeg", image(Integer.parseInt(s[4], 16), "jpg"));
            put(site + "/media/tone.wav", "audio/wav", tone);
            put(site + "/media/chime.wav", "audio/wav", chime);
            put(site + "/media/clip.mp4", "video/mp4", clip);
            put(site + "/playlist.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:1,Tone\n" + site + "/media/tone.wav\n#EXTINF:1,Chime\n" + site + "/media/chime.wav\n");
            put(site + "/playlist.pls", "audio/x-scpls", "[playlist]\nFile1=" + site + "/media/tone.wav\nTitle1=Tone\nLength1=1\nFile2="
                + site + "/media/chime.wav\nTitle2=Chime\nLength2=1\nNumberOfEntries=2\nVersion=2\n");
            put(site + "/hls/master.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=200000,RESOLUTION=320x180\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nhigh.m3u8\n");
            for (String variant : new String[] {"low", "high"}) {
                put(site + "/hls/" + variant + ".m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n"
                    + "#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2.0,\n" + variant + "/0.ts\n#EXTINF:2.0,\n" + variant + "/1.ts\n#EXT-X-ENDLIST\n");
                for (int i = 0; i < 2; i++)
                    put(site + "/hls/" + variant + "/" + i + ".ts", "video/mp2t", variant.equals("low") ? low : high);
            }
        }
    }

    public void start() {
        server.start();
        tlsServer.start();
        executor.execute(this::tunnel);
        LOG.info("Feed stand-in listening on 127.0.0.1:" + getPort() + ", CONNECT on " + getTunnelPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public int getTunnelPort() {
        return tunnel.getLocalPort();
    }

    public File getKeyStore() {
        return keyStore;
    }

    public static void main(String[] args) throws IOException {
        FeedServer server = new FeedServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        System.out.println(server.getPort() + " " + server.getTunnelPort() + " " + server.getKeyStore());
    }

    /** Answers each CONNECT, whatever host it names, and joins the client to the HTTPS side. */
    private void tunnel() {
        while (true) {
            Socket client;
            try {
                client = tunnel.accept();
            } catch (IOException e) {
                return;
            }
            executor.execute(() -> {
                // Each tunnel dials this process's HTTPS server rather than the host the CONNECT
                // names, so TLS only passes for the hosts in the generated certificate.
                try (Socket c = client; Socket tls = new Socket(InetAddress.getLoopbackAddress(), tlsServer.getAddress().getPort())) {
                    InputStream in = c.getInputStream();
                    // the request's head ends at the first empty line
                    for (int ends = 0, b; ends < 4 && (b = in.read()) >= 0; )
                        ends = b == '\r' || b == '\n' ? ends + 1 : 0;
                    c.getOutputStream().write(ascii("HTTP/1.1 200 Connection established\r\n\r\n"));
                    executor.execute(() -> {
                        try {
                            in.transferTo(tls.getOutputStream());
                            tls.shutdownOutput();
                        } catch (IOException ignored) {
                        }
                    });
                    tls.getInputStream().transferTo(c.getOutputStream());
                } catch (IOException ignored) {
                }
            });
        }
    }

    /** The feed, in the order VividApp reads it: settings, categories, then the sites after MediaSites. */
    static String feed() {
        StringBuilder x = new StringBuilder("<?xml version='1.0' encoding='utf-8'?>\n<MediaFeed>\n"
            + "<LatestVersion>1</LatestVersion>\n<LandingPageUrl>" + FEED + "/landing.html</LandingPageUrl>\n"
            + "<HelpUrl>" + FEED + "/help.html</HelpUrl>\n<PurchaseUrl>" + FEED + "/purchase.html</PurchaseUrl>\n"
            + "<PurchaseImageUrl>" + FEED + "/purchase.png</PurchaseImageUrl>\n<FireTVReceiverUrl>" + FEED + "/receiver.html</FireTVReceiverUrl>\n"
            + "<RokuChannelId>12345</RokuChannelId>\n<RokuLocales>en,de,fr</RokuLocales>\n<CastChannelId>0A1B2C3D</CastChannelId>\n"
            + "<Interstitials>false</Interstitials>\n<InterstitialFrequency>5</InterstitialFrequency>\n"
            + "<LiteMessage>The free version limits plays per site and play length.</LiteMessage>\n"
            + "<PlayLimit>3</PlayLimit>\n<TrialLimit>5</TrialLimit>\n<DurationLimit>300</DurationLimit>\n<ItemLimit>5</ItemLimit>\n<DownloadLimit>3</DownloadLimit>\n"
            + "<VideoExpression>https?://.*\\.(mp4|m3u8|webm)(\\?.*)?</VideoExpression>\n"
            + "<AudioExpression>https?://.*\\.(mp3|m4a|wav|ogg|pls|m3u)(\\?.*)?</AudioExpression>\n"
            + "<VideoScript>javascript:{(function(){var v=document.querySelectorAll('video');playto.setNumVideos(v.length);"
            + "Array.prototype.forEach.call(v,function(e){e.addEventListener('play',function(){e.pause();playto.play(e.currentSrc||e.src,'video');});});"
            + "Array.prototype.forEach.call(document.querySelectorAll('a[href*=mp4],a[href*=m3u8]'),function(a){a.onclick=function(){playto.play(a.href,'video');return false;};});"
            + "})();}</VideoScript>\n"
            + "<AudioScript>javascript:{(function(){Array.prototype.forEach.call(document.querySelectorAll('audio'),function(e){"
            + "e.addEventListener('play',function(){e.pause();playto.playAudio(e.currentSrc||e.src);});});"
            + "Array.prototype.forEach.call(document.querySelectorAll('a[href$=pls],a[href$=m3u],a[href$=wav]'),function(a){"
            + "a.onclick=function(){if(a.href.slice(-3)=='wav')playto.playAudio(a.href);else playto.playAudioPlaylist(a.href);return false;};});})();}</AudioScript>\n"
            + "<ThumbScript>javascript:{(function(){var v=document.querySelector('video[poster]'),i=document.querySelector('img');"
            + "if(v)playto.setThumbUrl(v.poster);else if(i)playto.setThumbUrl(i.src);})();}</ThumbScript>\n"
            + "<UserAgents>\n<UA Name='Desktop'>StandIn-Desktop/1.0 (X11; Linux x86_64)</UA>\n<UA Name='Mobile'>StandIn-Mobile/1.0 (Linux; Mobile)</UA>\n</UserAgents>\n"
            + "<ProxyDevices>Stand-in Renderer\\Sample TV</ProxyDevices>\n"
            + "<FeaturedSites>" + site(SITES[0]) + "</FeaturedSites>\n<Categories>\n"
            + "<Category id='video'><Title>Videos</Title><Title lang='de'>Videos</Title><Description>Clips and shows</Description><Image>fa-film</Image></Category>\n"
            + "<Category id='music'><Title>Music</Title><Title lang='de'>Musik</Title><Description>Tones and radio</Description><Image>fa-music</Image></Category>\n"
            + "<Category id='live'><Title>Live</Title><Description>Adaptive streams</Description><Image>" + FEED + "/category.png</Image></Category>\n"
            + "</Categories>\n<MediaSites>\n");
        for (String[] s : SITES)
            x.append(site(s));
        return x.append("</MediaSites>\n</MediaFeed>\n").toString();
    }

    static String site(String[] s) {
        return "<MediaSite p='ai'><Name>" + s[0] + "</Name><Title>" + s[0] + "</Title><Description>" + s[5]
            + "</Description><Path>http://" + s[1] + "/</Path><Image>http://" + s[1] + "/thumb.jpg</Image><Categories>" + s[3] + "</Categories>" + s[6] + "</MediaSite>\n";
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String key = "http://" + host + (uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath());
            String method = ex.getRequestMethod();
            if (!method.equals("GET") && !method.equals("HEAD"))
                send(ex, 405, "text/plain", "Method not allowed".getBytes(StandardCharsets.UTF_8));
            else if (host.equals(SUGGEST_HOST) && key.endsWith("/complete/search"))
                send(ex, 200, "application/json; charset=utf-8", suggest(uri.getRawQuery()).getBytes(StandardCharsets.UTF_8));
            else if (files.containsKey(key))
                send(ex, 200, types.get(key), files.get(key));
            else
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            LOG.fine(method + " " + uri + " " + ex.getResponseCode());
        } finally {
            ex.close();
        }
    }

    /** ["text", [the names of the feed's sites that contain the text, ignoring case]] */
    static String suggest(String query) throws IOException {
        String q = "";
        for (String p : query == null ? new String[0] : query.split("&"))
            if (p.startsWith("q="))
                q = URLDecoder.decode(p.substring(2), "UTF-8");
        StringBuilder json = new StringBuilder("[").append(quote(q)).append(",[");
        for (String[] s : SITES)
            if (s[0].toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT)))
                json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append(quote(s[0]));
        return json.append("]]").toString();
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Sends the body, or the part a "bytes=" Range asks for (206); text is gzipped when asked, and then sent whole. */
    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", type);
        String range = ex.getRequestHeaders().getFirst("Range"), encoding = ex.getRequestHeaders().getFirst("Accept-Encoding");
        int from = 0, to = body.length - 1;
        if (code == 200 && (type.startsWith("text/") || type.contains("json")) && encoding != null && encoding.contains("gzip")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
                gz.write(body);
            }
            body = out.toByteArray();
            to = body.length - 1;
            h.set("Content-Encoding", "gzip");
        } else if (code == 200) {
            h.set("Accept-Ranges", "bytes");
            Matcher m = range == null ? null : RANGE.matcher(range.trim());
            if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                if (m.group(1).isEmpty()) {
                    from = (int) Math.max(0, body.length - Long.parseLong(m.group(2)));
                } else {
                    from = (int) Math.min(Long.parseLong(m.group(1)), Integer.MAX_VALUE);
                    if (!m.group(2).isEmpty())
                        to = (int) Math.min(to, Long.parseLong(m.group(2)));
                }
                if (from > to) {
                    h.set("Content-Range", "bytes */" + body.length);
                    code = 416;
                    from = 0;
                    to = -1;
                } else {
                    h.set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
                    code = 206;
                }
            }
        }
        int length = to - from + 1;
        if (ex.getRequestMethod().equals("HEAD") || length == 0) {
            h.set("Content-Length", Integer.toString(length));
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, from, length);
            }
        }
    }

    private void put(String url, String type, String body) {
        put(url, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private void put(String url, String type, byte[] body) {
        types.put(url, type);
        files.put(url, body);
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset='utf-8'><title>" + title + "</title></head>\n<body><h1>" + title + "</h1>\n" + body + "\n</body></html>\n";
    }

    /** A 64x64 image of one colour. */
    static byte[] image(int rgb, String format) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** One second of a sine tone: 8 kHz, 16-bit, mono PCM. */
    static byte[] wav(double hz) {
        int rate = 8000, n = rate;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put(ascii("RIFF")).putInt(36 + 2 * n).put(ascii("WAVEfmt ")).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16).put(ascii("data")).putInt(2 * n);
        for (int i = 0; i < n; i++)
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / rate)));
        return b.array();
    }

    /** An "ftyp" box and an empty "mdat" box of the given size: an MP4 container with no track. */
    static byte[] mp4(int size) {
        ByteBuffer b = ByteBuffer.allocate(24 + size);
        b.putInt(24).put(ascii("ftypisom")).putInt(0x200).put(ascii("isommp41"));
        return b.putInt(size).put(ascii("mdat")).array();
    }

    /** MPEG transport stream null packets (188 bytes each, PID 0x1FFF). */
    static byte[] ts(int packets) {
        byte[] b = new byte[188 * packets];
        Arrays.fill(b, (byte) 0xff);
        for (int i = 0; i < b.length; i += 188) {
            b[i] = 0x47;
            b[i + 1] = 0x1f;
            b[i + 3] = 0x10;
        }
        return b;
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
