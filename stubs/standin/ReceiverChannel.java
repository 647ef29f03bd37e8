// Part of the stand-in devices (standin.roku.RokuEcpServer, standin.dial.DialServer): the receiver
// app that the app launches on a Roku or Fire TV. Given the launch parameters (url, socketUrl
// "host:port", updateInterval ms, duration s), it connects back to the app's status socket, loads
// the media URL (a GET of its first bytes; nothing is decoded), and reports there as the receiver
// does, one "name:value" line each: playstate (loading, playing, paused, stopped) and position
// (seconds) on each change and every updateInterval, duration (when known) and error. It follows
// the app's "seekTo:<seconds>" lines. It starts playing (or reports the error) no sooner than 0.6 s
// after the launch, as a TV app starting its player. The position runs with the clock while playing.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

public class ReceiverChannel {
    private static final Logger LOG = Logger.getLogger(ReceiverChannel.class.getName());

    static final long STARTUP_MILLIS = 600;

    private final Map<String, String> params;
    private Socket socket;
    private PrintStream out;
    private volatile String state = "loading";
    private double base;
    private long since;
    private volatile boolean closed;

    public ReceiverChannel(Map<String, String> params) {
        this.params = params;
    }

    /** "a=1&b=x%20y" as a map, decoded. */
    public static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null)
            return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public String getState() {
        return state;
    }

    public synchronized double getPosition() {
        // While playing, the position keeps growing past the duration, and nothing here switches
        // the state to stopped at the end, unlike a TV player, which stops when the media runs
        // out.
        return "playing".equals(state) ? base + (System.currentTimeMillis() - since) / 1000.0 : base;
    }

    public void start() {
        Thread thread = new Thread(this::run, "receiver " + params.get("url"));
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        long started = System.currentTimeMillis();
        try {
            connect();
            send("playstate", "loading");
            try {
                load(params.get("url"));
            } finally {
                // a TV app takes at least this long to start its player
                Thread.sleep(Math.max(0, started + STARTUP_MILLIS - System.currentTimeMillis()));
            }
            double duration = parseDouble(params.get("duration"));
            if (duration > 0)
                send("duration", String.valueOf(duration));
            play();
            Thread commands = new Thread(this::readCommands, "receiver commands");
            commands.setDaemon(true);
            commands.start();
            long interval = (long) Math.max(100, parseDouble(params.get("updateInterval")));
            while (!closed) {
                Thread.sleep(interval);
                synchronized (this) { // else a state read before a change could be sent after it
                    send("playstate", state);
                    send("position", String.valueOf(getPosition()));
                }
            }
        } catch (IOException e) {
            LOG.warning("receiver: " + e);
            send("error", String.valueOf(e.getMessage()).replace(':', ' '));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The app opens its socket as it launches: tries for up to five seconds. */
    private void connect() throws IOException, InterruptedException {
        String[] hostPort = params.get("socketUrl").split(":");
        for (int tries = 0; ; tries++) {
            try {
                Socket s = new Socket(hostPort[0], Integer.parseInt(hostPort[1]));
                synchronized (this) {
                    socket = s;
                    out = new PrintStream(s.getOutputStream(), true, StandardCharsets.UTF_8);
                }
                return;
            } catch (IOException e) {
                if (tries == 50 || closed)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    private void load(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        int code = connection.getResponseCode();
        if (code >= 400)
            throw new IOException("HTTP " + code);
        try (InputStream in = connection.getInputStream()) {
            // Only one read of up to 4096 bytes is made, so a stream that breaks later is never
            // noticed, whereas a TV player keeps reading the media and reports such a failure.
            in.read(new byte[4096]);
        }
    }

    private void readCommands() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                LOG.info("receiver got " + line);
                if (line.startsWith("seekTo:"))
                    seek(parseDouble(line.substring(7)));
            }
        } catch (IOException e) {
            // the app closed the socket
        }
    }

    private static double parseDouble(String value) {
        try {
            return Double.parseDouble(value);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private synchronized void setState(String newState) {
        base = getPosition();
        since = System.currentTimeMillis();
        state = newState;
        send("playstate", newState);
        send("position", String.valueOf(base));
    }

    public void play() {
        setState("playing");
    }

    public void pause() {
        setState("paused");
    }

    /** The remote's Play key: play or pause. */
    public void togglePlay() {
        setState("playing".equals(state) ? "paused" : "playing");
    }

    public synchronized void seek(double seconds) {
        base = seconds;
        since = System.currentTimeMillis();
        send("position", String.valueOf(seconds));
    }

    /** The channel ends: reports stopped and closes its socket. */
    public synchronized void stop() {
        if (closed)
            return;
        setState("stopped");
        closed = true;
        try {
            if (socket != null)
                socket.close();
        } catch (IOException ignored) {
        }
    }

    private synchronized void send(String name, String value) {
        if (out != null && !closed)
            out.println(name + ":" + value);
    }
}
