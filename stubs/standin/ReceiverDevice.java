// Part of the stand-in devices (standin.roku.RokuEcpServer, standin.dial.DialServer): what a Roku and
// a Fire TV share as devices on the network. An HTTP server on one address of this machine, whose
// requests the device answers (handle), a random UDN, its SsdpResponder giving the description URL,
// and the receiver app running on it: a launch starts a standin.ReceiverChannel in place of the
// running one, and logs what it was asked to play.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

public abstract class ReceiverDevice {
    private static final Logger LOG = Logger.getLogger(ReceiverDevice.class.getName());

    protected final String udn = "uuid:" + UUID.randomUUID();
    /** http://address:port */
    protected final String base;
    private final HttpServer server;
    private final SsdpResponder ssdp;
    private volatile ReceiverChannel channel;

    /** descriptionPath: where its UPnP description is served; ssdpTargets: the search targets it answers for. */
    protected ReceiverDevice(InetAddress address, int port, String descriptionPath, String... ssdpTargets) throws IOException {
        server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/", this::handle);
        base = "http://" + address.getHostAddress() + ":" + server.getAddress().getPort();
        ssdp = new SsdpResponder(address, base + descriptionPath, udn, ssdpTargets);
    }

    protected abstract void handle(HttpExchange exchange) throws IOException;

    public void start() {
        server.start();
        ssdp.start();
    }

    public void stop() {
        ssdp.close();
        closeChannel();
        server.stop(0);
    }

    /** The running receiver, or null. */
    public ReceiverChannel channel() {
        return channel;
    }

    /** Starts a receiver with these launch parameters in place of the running one. */
    protected void launch(Map<String, String> params) {
        LOG.info(getClass().getSimpleName() + " asked to play " + params.get("url"));
        ReceiverChannel old = channel;
        channel = new ReceiverChannel(params);
        if (old != null)
            old.stop();
        channel.start();
    }

    protected void closeChannel() {
        ReceiverChannel current = channel;
        channel = null;
        if (current != null)
            current.stop();
    }

    protected static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
