// Stand-in for a Fire TV's DIAL server (the device itself is not rebuilt; the app's code names port
// 8008): a UPnP device of type urn:dial-multiscreen-org:device:dial:1 made by Amazon, found by SSDP.
// GET /ssdp/device-desc.xml (and GET /apps/, where a manual add reads it) gives the description with
// the Application-URL header (http://<address>:<port>/apps/). GET /apps/<name> gives an installed
// app's DIAL status (404 for others). POST /apps/PlayTo with the launch parameters in the body
// (url, socketUrl, ...) starts the receiver as a standin.ReceiverChannel, which connects back to the
// app's status socket; a body "action=Play|Pause|Stop|Rewind|Forward" drives the running one. Each
// request and what it was asked to play are logged. Listens on the address it is given only (the
// device side is standin.ReceiverDevice).
// Start: java -cp <classes> standin.dial.DialServer <address> [port] [app ...]
package standin.dial;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import standin.ReceiverChannel;
import standin.ReceiverDevice;

public class DialServer extends ReceiverDevice {
    private static final Logger LOG = Logger.getLogger(DialServer.class.getName());
    static final String DIAL_TYPE = "urn:dial-multiscreen-org:device:dial:1";

    private final Set<String> apps = Collections.synchronizedSet(new TreeSet<>());

    public DialServer(InetAddress address, int port) throws IOException {
        super(address, port, "/ssdp/device-desc.xml", DIAL_TYPE, "urn:dial-multiscreen-org:service:dial:1");
    }

    public void installApp(String name) {
        apps.add(name);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        LOG.info("DIAL " + method + " " + path + " " + body);
        String app = path.startsWith("/apps/") ? path.substring(6) : null;
        int code = 200;
        String reply = "";
        if (method.equals("GET") && (path.equals("/ssdp/device-desc.xml") || path.equals("/apps/"))) {
            exchange.getResponseHeaders().set("Application-URL", base + "/apps/");
            reply = description();
        } else if (app == null || !apps.contains(app)) {
            code = 404;
        } else if (method.equals("GET")) {
            reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<service xmlns=\"urn:dial-multiscreen-org:schemas:dial\" dialVer=\"1.7\">\n"
                    + "<name>" + app + "</name>\n<options allowStop=\"true\"/>\n<state>"
                    + (channel() != null ? "running" : "stopped") + "</state>\n</service>\n";
        } else if (method.equals("POST")) {
            code = receive(ReceiverChannel.parseQuery(body));
            if (code == 201)
                exchange.getResponseHeaders().set("Location", base + "/apps/" + app + "/run");
        } else {
            // Only GET and POST reach an app here, so DELETE on /apps/<name> gives 405, and DELETE
            // on its run URL gives 404 because the name then reads as "<name>/run". A DIAL server
            // stops an app on DELETE of its run URL; here Stop comes only as a POST with
            // action=Stop.
            code = 405;
        }
        reply(exchange, code, reply);
    }

    /** A launch (201) or an action for the running receiver (200; 404 with none running). */
    private int receive(Map<String, String> params) {
        String action = params.get("action");
        ReceiverChannel current = channel();
        if (action == null) {
            launch(params);
            return 201;
        }
        if (current == null)
            return 404;
        if (action.equals("Play"))
            current.play();
        else if (action.equals("Pause"))
            current.pause();
        else if (action.equals("Stop"))
            closeChannel();
        else if (action.equals("Rewind") || action.equals("Forward"))
            current.seek(Math.max(0, current.getPosition() + (action.equals("Rewind") ? -10 : 10)));
        else
            return 400;
        return 200;
    }

    private String description() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>\n<device>\n"
                + "<deviceType>" + DIAL_TYPE + "</deviceType>\n"
                + "<friendlyName>Stand-in Fire TV</friendlyName>\n<manufacturer>Amazon</manufacturer>\n"
                + "<modelName>Fire TV Stick 4K</modelName>\n<modelNumber>AFTMM</modelNumber>\n"
                + "<UDN>" + udn + "</UDN>\n</device>\n</root>\n";
    }

    public static void main(String[] args) throws IOException {
        DialServer server = new DialServer(InetAddress.getByName(args[0]),
                args.length > 1 ? Integer.parseInt(args[1]) : 8008);
        for (int i = 2; i < args.length; i++)
            server.installApp(args[i]);
        server.start();
        System.out.println("DIAL stand-in on " + args[0]);
    }
}
