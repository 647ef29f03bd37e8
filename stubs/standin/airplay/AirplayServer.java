// Stand-in for an AirPlay receiver such as an Apple TV (the device is not rebuilt): an HTTP server on
// this machine that answers the AirPlay requests the app sends (POST /play, PUT /photo, POST /rate,
// POST /scrub, POST /stop, GET /playback-info), advertised over mDNS (JmDNS) as an _airplay._tcp
// service on the address it is given. It fetches the media it is asked to play (over HTTP, through the
// JVM's proxy setting) and plays it on a clock: the position runs at the rate set, from the start
// position asked; the duration is read from the media's WAV header when it has one, and the media ends
// there. A photo is read and shown until the next request. Each request is logged (getLog()), so that a
// test can check what it was asked to play. Start: java -cp <classes> standin.airplay.AirplayServer <address>
// [name] [port] (port 0 or none = any free port; prints it).
package standin.airplay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class AirplayServer {
    private static final Logger LOG = Logger.getLogger(AirplayServer.class.getName());
    public static final String TYPE = "_airplay._tcp.local.";

    private final InetAddress address;
    private final String name;
    private final boolean advertise;
    private final HttpServer server;
    private final List<String> log = new ArrayList<>();
    private JmDNS jmdns;

    // what is playing: the media URL (null: nothing), whether it is loaded, its duration (s, -1 unknown),
    // the start position asked (a fraction), the position at `since` (ms) and the rate since then
    private String media;
    private boolean loaded;
    private double duration = -1, startFraction, position, rate;
    private long since;

    /** advertise = false: reached by its address only (as a device added by hand). */
    public AirplayServer(InetAddress address, String name, int port, boolean advertise) throws IOException {
        this.address = address;
        this.name = name;
        this.advertise = advertise;
        server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/", this::handle);
    }

    public void start() throws IOException {
        server.start();
        if (advertise) {
            jmdns = JmDNS.create(address, name.replace(' ', '-'));
            Map<String, String> txt = new HashMap<>();
            // The deviceid is built from the port: port 7000 (0x1B58) gives 02:00:00:00:1B:58. A
            // real Apple TV reports its own MAC address here.
            txt.put("deviceid", String.format("02:00:00:00:%02X:%02X", getPort() >> 8 & 0xff, getPort() & 0xff));
            txt.put("model", "AppleTV3,2");
            txt.put("srcvers", "220.68");
            txt.put("features", "0x5A7FFFF7");
            jmdns.registerService(ServiceInfo.create(TYPE, name, getPort(), 0, 0, txt));
        }
        LOG.info("AirPlay stand-in \"" + name + "\" on " + address.getHostAddress() + ":" + getPort());
    }

    public void stop() {
        if (jmdns != null) {
            jmdns.unregisterAllServices();
            try {
                jmdns.close();
            } catch (IOException ex) {
                LOG.warning(ex.toString());
            }
        }
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The requests so far, one line each: "play <url> <start>", "photo <bytes>", "rate <r>", "scrub <s>", "stop". */
    public synchronized List<String> getLog() {
        return new ArrayList<>(log);
    }

    private synchronized void log(String line) {
        LOG.info(name + ": " + line);
        log.add(line);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String reply = "";
        int status = 200;
        synchronized (this) {
            advance();
            if (path.equals("/play")) {
                Map<String, String> fields = new HashMap<>();
                for (String line : new String(body, StandardCharsets.UTF_8).split("\n")) {
                    int colon = line.indexOf(':');
                    if (colon > 0)
                        fields.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
                media = fields.get("Content-Location");
                startFraction = fields.containsKey("Start-Position") ? Double.parseDouble(fields.get("Start-Position")) : 0;
                loaded = false;
                duration = -1;
                position = rate = 0;
                log("play " + media + " " + fields.get("Start-Position"));
                final String url = media;
                new Thread(() -> fetch(url), "AirplayServer fetch").start();
            } else if (path.equals("/photo")) {
                media = null;
                // The photo bytes are only counted, and nothing decodes them, where an Apple TV
                // displays the image.
                log("photo " + body.length);
            } else if (path.equals("/rate") && query != null && query.startsWith("value=")) {
                rate = Double.parseDouble(query.substring(6));
                log("rate " + query.substring(6));
            } else if (path.equals("/scrub") && query != null && query.startsWith("position=")) {
                // Only a scrub that carries position= is handled. A GET /scrub without it falls
                // through to 404, where an Apple TV answers with its duration and position.
                position = Double.parseDouble(query.substring(9));
                log("scrub " + query.substring(9));
            } else if (path.equals("/stop")) {
                media = null;
                log("stop");
            } else if (path.equals("/playback-info")) {
                reply = playbackInfo();
            } else
                status = 404;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        if (reply.startsWith("<?xml"))
            exchange.getResponseHeaders().set("Content-Type", "text/x-apple-plist+xml");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Moves the clock on to now; media that reaches its end is done. */
    private void advance() {
        long now = System.currentTimeMillis();
        if (media != null && loaded) {
            position += rate * (now - since) / 1000.0;
            if (duration >= 0 && position >= duration) {
                log("ended " + media);
                media = null;
            }
        }
        since = now;
    }

    private String playbackInfo() {
        StringBuilder dict = new StringBuilder();
        if (media != null && !loaded)
            dict.append("<key>readyToPlay</key><false/>");
        else if (media != null) {
            dict.append("<key>readyToPlay</key><true/>");
            if (duration >= 0)
                dict.append(String.format(Locale.ROOT, "<key>duration</key><real>%f</real>", duration));
            dict.append(String.format(Locale.ROOT, "<key>position</key><real>%f</real><key>rate</key><real>%f</real>", position, rate));
        }
        // Only readyToPlay, duration, position and rate are put in the plist, whereas an Apple
        // TV's reply also carries keys such as loadedTimeRanges and seekableTimeRanges.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>" + dict + "</dict></plist>\n";
    }

    /** Loads the media; a failure ends it. */
    private void fetch(String url) {
        double seconds = -1;
        try (InputStream in = new URL(url).openStream()) {
            seconds = wavSeconds(in.readAllBytes());
        } catch (Exception ex) {
            synchronized (this) {
                log("failed " + url + " " + ex);
                if (url.equals(media))
                    media = null;
            }
            return;
        }
        synchronized (this) {
            if (!url.equals(media))
                return;
            advance();
            loaded = true;
            duration = seconds;
            // For media other than WAV, the start fraction is dropped and playback runs from 0
            // with no end, whereas an Apple TV decodes the media and starts it at that fraction of
            // its length.
            position = seconds > 0 ? startFraction * seconds : 0;
            rate = 1;
        }
    }

    /** The length of a RIFF/WAVE file (data bytes / byte rate), or -1 for other media. */
    static double wavSeconds(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (data.length < 12 || !new String(data, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                || !new String(data, 8, 4, StandardCharsets.US_ASCII).equals("WAVE"))
            return -1;
        int byteRate = 0;
        for (int at = 12, size; at + 8 <= data.length && (size = b.getInt(at + 4)) >= 0; at += 8 + (size + 1 & ~1)) {
            String chunk = new String(data, at, 4, StandardCharsets.US_ASCII);
            if (chunk.equals("fmt ") && at + 20 <= data.length)
                byteRate = b.getInt(at + 16);
            else if (chunk.equals("data") && byteRate > 0)
                return (double) size / byteRate;
        }
        return -1;
    }

    public static void main(String[] args) throws Exception {
        AirplayServer server = new AirplayServer(InetAddress.getByName(args[0]), args.length > 1 ? args[1] : "Stand-in Apple TV",
                args.length > 2 ? Integer.parseInt(args[2]) : 0, true);
        server.start();
        System.out.println(server.getPort());
    }
}
