// Stand-in for a Roku player (the device itself is not rebuilt): its External Control Protocol
// server (the app's code names port 8060) with its UPnP description, found by SSDP. It serves
// GET / (the description: a urn:roku-com:device:player:1-0 made by Roku, no UPnP services),
// GET query/apps (the installed channels), POST launch/<id>?<params> (starts the installed
// channel as a standin.ReceiverChannel, which connects back to the app's status socket),
// POST input?<params> (the running channel loads the new parameters), POST keypress/<key> (Play
// toggles play and pause, Home closes the channel, Rev/Fwd move ten seconds) and
// POST install/<id> (installs the channel). Each request is logged, and what it was asked to play
// is kept (played()). Listens on the address it is given only (the device side is
// standin.ReceiverDevice).
// Start: java -cp <classes> standin.roku.RokuEcpServer <address> [port] [channelId=name ...]
package standin.roku;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import standin.ReceiverChannel;
import standin.ReceiverDevice;

/**
 * Each request goes through handle, which picks a case by method and path and replies once; launch
 * and input both go through play, which records the url parameter before passing the parameters
 * on.
 */
public class RokuEcpServer extends ReceiverDevice {
    private static final Logger LOG = Logger.getLogger(RokuEcpServer.class.getName());

    private final Map<String, String> channels = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<String> played = Collections.synchronizedList(new ArrayList<>());

    public RokuEcpServer(InetAddress address, int port) throws IOException {
        super(address, port, "/", "roku:ecp", "urn:roku-com:device:player:1-0");
    }

    public void installChannel(String id, String name) {
        channels.put(id, name);
    }

    public boolean isInstalled(String id) {
        return channels.containsKey(id);
    }

    /** The media URLs the channels were asked to play, oldest first. */
    public List<String> played() {
        return new ArrayList<>(played);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        LOG.info("Roku " + method + " " + exchange.getRequestURI());
        int code = 200;
        String body = "";
        String[] parts = path.substring(1).split("/", 2);
        String id = parts.length > 1 ? parts[1] : "";
        if (method.equals("GET") && path.equals("/")) {
            body = description();
        } else if (method.equals("GET") && path.equals("/query/apps")) {
            StringBuilder apps = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<apps>\n");
            synchronized (channels) {
                // Every channel is listed with a fixed version of 1.0.0, whereas a real Roku
                // reports each channel's own version.
                for (Map.Entry<String, String> app : channels.entrySet())
                    apps.append("<app id=\"").append(app.getKey()).append("\" type=\"appl\" version=\"1.0.0\">")
                            .append(app.getValue()).append("</app>\n");
            }
            body = apps.append("</apps>\n").toString();
        } else if (method.equals("POST") && parts[0].equals("launch") && channels.containsKey(id)) {
            closeChannel();
            play(ReceiverChannel.parseQuery(query));
        } else if (method.equals("POST") && path.equals("/input") && channel() != null) {
            play(ReceiverChannel.parseQuery(query));
        } else if (method.equals("POST") && parts[0].equals("keypress")) {
            keypress(id);
        } else if (method.equals("POST") && parts[0].equals("install") && !id.isEmpty()) {
            // The channel is added at once under a placeholder name, whereas on a real Roku
            // install/<id> opens that channel's store page.
            channels.putIfAbsent(id, "Channel " + id);
        } else {
            code = 404;
        }
        reply(exchange, code, body);
    }

    private void play(Map<String, String> params) {
        played.add(params.get("url"));
        launch(params);
    }

    /**
     * Rev and Fwd jump ten seconds, never below zero, whereas a real Roku scans backward or
     * forward.
     */
    private void keypress(String key) {
        ReceiverChannel current = channel();
        if (key.equals("Home"))
            closeChannel();
        else if (current == null)
            return;
        else if (key.equals("Play"))
            current.togglePlay();
        else if (key.equals("Rev") || key.equals("Fwd"))
            current.seek(Math.max(0, current.getPosition() + (key.equals("Rev") ? -10 : 10)));
    }

    private String description() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>\n<device>\n"
                + "<deviceType>urn:roku-com:device:player:1-0</deviceType>\n"
                + "<friendlyName>Stand-in Roku</friendlyName>\n<manufacturer>Roku</manufacturer>\n"
                + "<manufacturerURL>http://www.roku.com/</manufacturerURL>\n"
                + "<modelDescription>Roku Streaming Player Network Media</modelDescription>\n"
                + "<modelName>Roku Express</modelName>\n<modelNumber>3930X</modelNumber>\n"
                + "<serialNumber>" + udn.substring(udn.length() - 12) + "</serialNumber>\n"
                + "<UDN>" + udn + "</UDN>\n</device>\n</root>\n";
    }

    public static void main(String[] args) throws IOException {
        RokuEcpServer server = new RokuEcpServer(InetAddress.getByName(args[0]),
                args.length > 1 ? Integer.parseInt(args[1]) : 8060);
        for (int i = 2; i < args.length; i++)
            server.installChannel(args[i].split("=", 2)[0], args[i].split("=", 2)[1]);
        server.start();
        System.out.println("Roku stand-in on " + args[0]);
    }
}
