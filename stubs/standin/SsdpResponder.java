// Part of the stand-in devices (standin.roku.RokuEcpServer, standin.dial.DialServer): the SSDP side of
// a device on the network. It joins the SSDP group (239.255.255.250:1900) on the interface of the
// device's address and answers each M-SEARCH for ssdp:all, upnp:rootdevice, its UDN or one of its
// search targets with a unicast reply giving its description URL (LOCATION), as a UPnP device does.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

public class SsdpResponder extends Thread {
    private static final Logger LOG = Logger.getLogger(SsdpResponder.class.getName());
    static final InetSocketAddress GROUP = new InetSocketAddress("239.255.255.250", 1900);

    private final InetAddress address;
    private final String location, udn;
    private final List<String> targets;
    private MulticastSocket socket;

    /** udn: "uuid:..."; targets: the device and service types it answers for besides the defaults. */
    public SsdpResponder(InetAddress address, String location, String udn, String... targets) {
        super("SSDP " + location);
        setDaemon(true);
        this.address = address;
        this.location = location;
        this.udn = udn;
        this.targets = Arrays.asList(targets);
    }

    @Override
    public synchronized void start() {
        try {
            socket = new MulticastSocket(null);
            socket.setReuseAddress(true);
            socket.bind(GROUP);
            socket.joinGroup(GROUP, NetworkInterface.getByInetAddress(address));
        } catch (IOException e) {
            throw new IllegalStateException("SSDP on " + address + ": " + e, e);
        }
        super.start();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                // Only M-SEARCH requests are answered: no ssdp:alive or ssdp:byebye NOTIFY is ever
                // multicast, though a UPnP device sends these when it joins or leaves the network.
                if (!message.startsWith("M-SEARCH"))
                    continue;
                String st = null;
                for (String line : message.split("\r?\n"))
                    if (line.toUpperCase(Locale.ROOT).startsWith("ST:"))
                        st = line.substring(3).trim();
                if (st == null)
                    continue;
                // ssdp:all gets a single upnp:rootdevice reply, where a UPnP device sends one each
                // for its root device, its UDN and every device and service type.
                if (st.equals("ssdp:all"))
                    st = "upnp:rootdevice";
                else if (!st.equals("upnp:rootdevice") && !st.equals(udn) && !targets.contains(st))
                    continue;
                String reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location
                        + "\r\nSERVER: Linux/1.0 UPnP/1.0 standin/1.0\r\nST: " + st
                        + "\r\nUSN: " + (st.equals(udn) ? udn : udn + "::" + st) + "\r\n\r\n";
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                // The reply goes out at once, with the MX header ignored, whereas a UPnP device
                // waits a random delay of up to MX seconds.
                socket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                LOG.info("answered M-SEARCH " + st + " from " + packet.getSocketAddress());
            } catch (IOException e) {
                if (!socket.isClosed())
                    LOG.warning("SSDP: " + e);
            }
        }
    }

    public void close() {
        if (socket != null)
            socket.close();
    }
}
