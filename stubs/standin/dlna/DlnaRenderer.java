// Stand-in device: a DLNA MediaRenderer (a TV) on jUPnP, with AVTransport, ConnectionManager and
// RenderingControl, advertised over SSDP on one address of this machine only. Given a URI
// (SetAVTransportURI; http: only, as DLNA's http-get, else error 716) it fetches it on Play (reading
// the whole body; nothing is decoded) and reports the transport state in GENA LastChange events and
// the position, which runs with the clock while playing, in GetPositionInfo. The duration comes from
// the item's DIDL metadata, or from the header of a WAV file. What it was asked to do and what it
// fetched is kept in getLog() (and logged), one line each: "SetAVTransportURI <uri>", "Play",
// "Pause", "Stop", "Seek <target>", "GET <uri> <status> <bytes>". It runs beside the app in one JVM
// (its own UpnpServiceImpl and Jetty server). Start: java -cp <classes> standin.dlna.DlnaRenderer
// [address [name [port]]] (address: an IPv4 address of this machine, by default the first
// non-loopback one; runs until killed), or new DlnaRenderer(address, name).start() beside the app.
package standin.dlna;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.android.AndroidUpnpServiceConfiguration;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AVTransportErrorCode;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.lastchange.LastChangeAwareServiceManager;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.ProtocolInfos;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.TransportStatus;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.renderingcontrol.lastchange.ChannelMute;
import org.jupnp.support.renderingcontrol.lastchange.ChannelVolume;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;

public class DlnaRenderer {
    private static final Logger LOG = Logger.getLogger(DlnaRenderer.class.getName());
    static final String SINK = "http-get:*:video/mp4:*,http-get:*:video/mpeg:*,http-get:*:video/x-matroska:*,"
            + "http-get:*:video/quicktime:*,http-get:*:video/x-msvideo:*,http-get:*:video/webm:*,"
            + "http-get:*:application/vnd.apple.mpegurl:*,http-get:*:application/x-mpegURL:*,http-get:*:audio/mpeg:*,"
            + "http-get:*:audio/mp4:*,http-get:*:audio/wav:*,http-get:*:audio/x-wav:*,http-get:*:audio/ogg:*,"
            + "http-get:*:audio/flac:*,http-get:*:image/jpeg:*,http-get:*:image/png:*,http-get:*:image/gif:*";

    private final InetAddress address;
    private final String name;
    private final int port;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Transport transport = new Transport();
    private UpnpService upnp;
    private ScheduledExecutorService clock;

    /** A renderer named name, advertised and served on address (an address of this machine). */
    public DlnaRenderer(InetAddress address, String name) {
        this(address, name, 0);
    }

    /** ... served on that HTTP port (0: any free port). */
    public DlnaRenderer(InetAddress address, String name, int port) {
        this.address = address;
        this.name = name;
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        InetAddress address = args.length > 0 ? InetAddress.getByName(args[0]) : firstAddress();
        DlnaRenderer renderer = new DlnaRenderer(address, args.length > 1 ? args[1] : "Stand-in TV",
                args.length > 2 ? Integer.parseInt(args[2]) : 0);
        renderer.start();
        System.out.println("DLNA renderer " + renderer.getUdn() + " on " + address.getHostAddress());
        Thread.currentThread().join();
    }

    static InetAddress firstAddress() throws Exception {
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
            if (!nif.isLoopback() && nif.isUp())
                for (InetAddress a : Collections.list(nif.getInetAddresses()))
                    if (a instanceof Inet4Address)
                        return a;
        throw new IllegalStateException("no IPv4 network interface");
    }

    public String getUdn() {
        return "uuid:" + UUID.nameUUIDFromBytes(("standin-dlna:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The HTTP port of its description, control and events, once started. */
    public int getPort() throws Exception {
        return upnp.getRouter().getActiveStreamServers(address).get(0).getPort();
    }

    /** What the renderer was asked and what it fetched, in order. */
    public List<String> getLog() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized void start() throws Exception {
        AnnotationLocalServiceBinder binder = new AnnotationLocalServiceBinder();
        LocalService<Transport> avt = binder.read(Transport.class);
        LastChangeAwareServiceManager<Transport> avtManager = new LastChangeAwareServiceManager<Transport>(avt,
                new AVTransportLastChangeParser()) {
            @Override
            protected Transport createServiceInstance() {
                return transport;
            }
        };
        avt.setManager(avtManager);
        LocalService<Volume> rc = binder.read(Volume.class);
        LastChangeAwareServiceManager<Volume> rcManager = new LastChangeAwareServiceManager<>(rc, Volume.class,
                new RenderingControlLastChangeParser());
        rc.setManager(rcManager);
        LocalService<ConnectionManagerService> cm = binder.read(ConnectionManagerService.class);
        cm.setManager(new DefaultServiceManager<ConnectionManagerService>(cm, null) {
            @Override
            protected ConnectionManagerService createServiceInstance() {
                // SetAVTransportURI never checks a URI's type against this sink list, so any http
                // URI is taken and fetched, where a TV can refuse media it cannot play.
                return new ConnectionManagerService(new ProtocolInfos(), new ProtocolInfos(SINK));
            }
        });
        LocalDevice device = new LocalDevice(new DeviceIdentity(UDN.valueOf(getUdn())),
                new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails(name, new ManufacturerDetails("Stand-in"), new ModelDetails("DLNA Renderer", "A TV", "1")),
                new LocalService[]{avt, rc, cm});
        upnp = serve(address, port, device);
        // LastChange is moderated to one event per 200 ms: changes are gathered and sent on a tick
        clock = Executors.newSingleThreadScheduledExecutor();
        clock.scheduleWithFixedDelay(() -> {
            try {
                transport.tick();
                avtManager.fireLastChange();
                rcManager.fireLastChange();
            } catch (RuntimeException e) {
                LOG.warning("tick: " + e);
            }
        }, 250, 250, TimeUnit.MILLISECONDS);
        LOG.info("DLNA renderer " + name + " started on " + address.getHostAddress());
    }

    /** A UPnP service on that address only (and HTTP port, 0: any free one) serving the device. */
    static UpnpService serve(InetAddress address, int port, LocalDevice device) {
        UpnpService upnp = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration(port) {
            @Override
            protected NetworkAddressFactory createNetworkAddressFactory(int streamPort, int multicastPort) {
                return new NetworkAddressFactoryImpl(streamPort, multicastPort) {
                    @Override
                    protected boolean isUsableAddress(NetworkInterface nif, InetAddress a) {
                        return a.equals(address);
                    }
                };
            }
        });
        upnp.startup();
        upnp.getRegistry().addDevice(device);
        return upnp;
    }

    public synchronized void stop() {
        if (clock != null)
            clock.shutdownNow();
        transport.halt();
        if (upnp != null)
            upnp.shutdown();
        upnp = null;
        clock = null;
    }

    void log(String line) {
        LOG.info(name + ": " + line);
        log.add(line);
    }

    /** AVTransport: one instance (0); its state changes go into LastChange, sent on the next tick. */
    public class Transport extends AbstractAVTransportService {
        String uri, metadata = "", duration = "00:00:00";
        TransportState state = TransportState.NO_MEDIA_PRESENT;
        TransportStatus status = TransportStatus.OK;
        long positionMillis, playingSince, changedAt;
        Thread fetch;

        /**
         * Only instance 0 exists, but no action checks the InstanceID it is given, so a call for
         * any other instance acts on instance 0; AVTransport answers an unknown InstanceID with
         * error 718.
         */
        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[]{getDefaultInstanceID()};
        }

        synchronized long position() {
            return positionMillis + (state == TransportState.PLAYING ? System.currentTimeMillis() - playingSince : 0);
        }

        synchronized void setState(TransportState newState) {
            positionMillis = position();
            playingSince = changedAt = System.currentTimeMillis();
            state = newState;
            eventState();
        }

        private void eventState() {
            getLastChange().setEventedValue(getDefaultInstanceID(), new AVTransportVariable.TransportState(state),
                    new AVTransportVariable.TransportStatus(status),
                    new AVTransportVariable.CurrentTransportActions(getCurrentTransportActions(getDefaultInstanceID())),
                    new AVTransportVariable.CurrentMediaDuration(duration),
                    new AVTransportVariable.CurrentTrackDuration(duration));
        }

        /**
         * The end of the media (when its duration is known) stops playback. For a second after a
         * change the state is evented again on each tick: jUPnP sends events on parallel threads, and
         * a subscriber drops an event that arrives after a later one, with the change it carried.
         */
        synchronized void tick() {
            if (System.currentTimeMillis() - changedAt < 1000)
                eventState();
            long end = ModelUtil.fromTimeString(duration) * 1000;
            if (state == TransportState.PLAYING && end > 0 && position() >= end) {
                setState(TransportState.STOPPED);
                positionMillis = 0;
            }
        }

        synchronized void halt() {
            if (fetch != null)
                fetch.interrupt();
            fetch = null;
        }

        @Override
        public synchronized void setAVTransportURI(UnsignedIntegerFourBytes instanceId, String currentURI,
                                                   String currentURIMetaData) throws AVTransportException {
            log("SetAVTransportURI " + currentURI);
            URI parsed;
            try {
                parsed = new URI(currentURI);
                if (!"http".equalsIgnoreCase(parsed.getScheme()))
                    throw new IllegalArgumentException("not http-get");
            } catch (Exception e) {
                throw new AVTransportException(AVTransportErrorCode.RESOURCE_NOT_FOUND, currentURI);
            }
            halt();
            uri = currentURI;
            metadata = currentURIMetaData == null ? "" : currentURIMetaData;
            duration = "00:00:00";
            try {
                Item item = new DIDLParser().parse(metadata).getItems().get(0);
                String given = item.getFirstResource().getDuration();
                ModelUtil.fromTimeString(given);
                duration = given;
            } catch (Exception e) {
                // no metadata, or no duration (a time) in it
            }
            status = TransportStatus.OK;
            getLastChange().setEventedValue(getDefaultInstanceID(), new AVTransportVariable.AVTransportURI(parsed),
                    new AVTransportVariable.AVTransportURIMetaData(metadata), new AVTransportVariable.CurrentTrackURI(parsed),
                    new AVTransportVariable.CurrentTrackMetaData(metadata),
                    new AVTransportVariable.NumberOfTracks(new UnsignedIntegerFourBytes(1)),
                    new AVTransportVariable.CurrentMediaDuration(duration),
                    new AVTransportVariable.CurrentTrackDuration(duration));
            setState(TransportState.STOPPED);
            positionMillis = 0;
        }

        /**
         * SetNextAVTransportURI, Record, Next and Previous all fail with TRANSITION_NOT_AVAILABLE,
         * and SetPlayMode fails with PLAYMODE_NOT_SUPPORTED, so this renderer holds one track and
         * never queues a next one.
         */
        @Override
        public void setNextAVTransportURI(UnsignedIntegerFourBytes instanceId, String nextURI, String nextURIMetaData)
                throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE);
        }

        @Override
        public synchronized MediaInfo getMediaInfo(UnsignedIntegerFourBytes instanceId) {
            return new MediaInfo(uri == null ? "" : uri, metadata, new UnsignedIntegerFourBytes(uri == null ? 0 : 1),
                    duration, StorageMedium.NETWORK);
        }

        @Override
        public synchronized TransportInfo getTransportInfo(UnsignedIntegerFourBytes instanceId) {
            return new TransportInfo(state, status, "1");
        }

        @Override
        public synchronized PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceId) {
            long seconds = position() / 1000;
            String time = ModelUtil.toTimeString(seconds);
            return new PositionInfo(uri == null ? 0 : 1, duration, metadata, uri == null ? "" : uri, time, time,
                    (int) seconds, (int) seconds);
        }

        @Override
        public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes instanceId) {
            return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK});
        }

        @Override
        public TransportSettings getTransportSettings(UnsignedIntegerFourBytes instanceId) {
            return new TransportSettings();
        }

        @Override
        public synchronized void stop(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            log("Stop");
            if (state == TransportState.NO_MEDIA_PRESENT)
                throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE);
            halt();
            setState(TransportState.STOPPED);
            positionMillis = 0;
        }

        /**
         * The speed argument is ignored, so any value plays in real time, where AVTransport lists
         * its allowed speeds in TransportPlaySpeed and answers others with error 717. Play while
         * playing or transitioning changes nothing and raises no error.
         */
        @Override
        public synchronized void play(UnsignedIntegerFourBytes instanceId, String speed) throws AVTransportException {
            log("Play");
            if (state == TransportState.NO_MEDIA_PRESENT)
                throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE);
            if (state == TransportState.PAUSED_PLAYBACK) {
                setState(TransportState.PLAYING);
            } else if (state == TransportState.STOPPED) {
                setState(TransportState.TRANSITIONING);
                final String target = uri;
                fetch = new Thread(() -> fetch(target), "DlnaRenderer fetch");
                fetch.setDaemon(true);
                fetch.start();
            }
        }

        /** Loads the media; it plays from the first bytes on, and the whole body is read. */
        void fetch(String target) {
            int code = -1;
            long bytes = 0;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                code = connection.getResponseCode();
                if (code / 100 != 2)
                    throw new java.io.IOException("HTTP " + code);
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[16384];
                    int n = in.read(buffer);
                    synchronized (this) {
                        if (!target.equals(uri) || state != TransportState.TRANSITIONING)
                            return;
                        if (n >= 44 && duration.equals("00:00:00"))
                            duration = wavDuration(buffer, connection.getContentLengthLong());
                        getLastChange().setEventedValue(getDefaultInstanceID(),
                                new AVTransportVariable.CurrentMediaDuration(duration),
                                new AVTransportVariable.CurrentTrackDuration(duration));
                        setState(TransportState.PLAYING);
                    }
                    for (; n >= 0 && !Thread.currentThread().isInterrupted(); n = in.read(buffer))
                        bytes += n;
                }
            } catch (Exception e) {
                synchronized (this) {
                    if (target.equals(uri) && state == TransportState.TRANSITIONING) {
                        status = TransportStatus.ERROR_OCCURRED;
                        setState(TransportState.STOPPED);
                    }
                }
            } finally {
                log("GET " + target + " " + code + " " + bytes);
            }
        }

        @Override
        public synchronized void pause(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            log("Pause");
            if (state != TransportState.PLAYING)
                throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE);
            setState(TransportState.PAUSED_PLAYBACK);
        }

        @Override
        public void record(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE);
        }

        /**
         * Only REL_TIME and ABS_TIME are taken, in any state. The seek only moves the clock:
         * nothing is refetched from the target, a running fetch goes on, and no LastChange is
         * sent, where a TV reads the media from the new place. With no known duration any target
         * is accepted.
         */
        @Override
        public synchronized void seek(UnsignedIntegerFourBytes instanceId, String unit, String target)
                throws AVTransportException {
            log("Seek " + target);
            if (!SeekMode.REL_TIME.name().equals(unit) && !SeekMode.ABS_TIME.name().equals(unit))
                throw new AVTransportException(AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED, unit);
            if (uri == null)
                throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE);
            long seconds;
            try {
                seconds = ModelUtil.fromTimeString(target);
            } catch (RuntimeException e) {
                throw new AVTransportException(AVTransportErrorCode.ILLEGAL_SEEK_TARGET, target);
            }
            long end = ModelUtil.fromTimeString(duration);
            if (end > 0 && seconds > end)
                throw new AVTransportException(AVTransportErrorCode.ILLEGAL_SEEK_TARGET, target);
            positionMillis = seconds * 1000;
            playingSince = System.currentTimeMillis();
        }

        @Override
        public void next(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE);
        }

        @Override
        public void previous(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE);
        }

        @Override
        public void setPlayMode(UnsignedIntegerFourBytes instanceId, String newPlayMode) throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.PLAYMODE_NOT_SUPPORTED, newPlayMode);
        }

        @Override
        public void setRecordQualityMode(UnsignedIntegerFourBytes instanceId, String newRecordQualityMode)
                throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.RECORDQUALITYMODE_NOT_SUPPORTED, newRecordQualityMode);
        }

        @Override
        public synchronized TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes instanceId) {
            switch (state) {
                case PLAYING:
                    return new TransportAction[]{TransportAction.Stop, TransportAction.Pause, TransportAction.Seek};
                case PAUSED_PLAYBACK:
                    return new TransportAction[]{TransportAction.Play, TransportAction.Stop, TransportAction.Seek};
                case STOPPED:
                    return new TransportAction[]{TransportAction.Play, TransportAction.Seek};
                case TRANSITIONING:
                    return new TransportAction[]{TransportAction.Stop};
                default:
                    return new TransportAction[0];
            }
        }
    }

    /** The playing time of a PCM WAV file from its header (byte rate) and length, or "00:00:00". */
    static String wavDuration(byte[] head, long length) {
        // A player reads the data chunk's own size; this instead counts every byte after the first
        // 44 as audio at the byte rate read from offset 28. For example, a 176444-byte file at
        // 176400 bytes per second gives (176444 - 44) / 176400 = 1 second, "00:00:01".
        ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        if (length <= 44 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157 || b.getInt(28) <= 0)
            return "00:00:00";
        return ModelUtil.toTimeString((length - 44) / b.getInt(28));
    }

    /** RenderingControl: the Master channel's volume and mute, kept in memory and evented. */
    public static class Volume extends AbstractAudioRenderingControl {
        /**
         * Volume starts at 50 with mute off, and both are kept in memory only, where a TV applies
         * them to its sound. The channel name is ignored, so every call reads or sets Master.
         */
        boolean mute;
        UnsignedIntegerTwoBytes volume = new UnsignedIntegerTwoBytes(50);

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[]{getDefaultInstanceID()};
        }

        @Override
        public synchronized boolean getMute(UnsignedIntegerFourBytes instanceId, String channelName) {
            return mute;
        }

        @Override
        public synchronized void setMute(UnsignedIntegerFourBytes instanceId, String channelName, boolean desiredMute) {
            mute = desiredMute;
            getLastChange().setEventedValue(instanceId, new RenderingControlVariable.Mute(new ChannelMute(Channel.Master, mute)));
        }

        @Override
        public synchronized UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes instanceId, String channelName) {
            return volume;
        }

        @Override
        public synchronized void setVolume(UnsignedIntegerFourBytes instanceId, String channelName,
                                           UnsignedIntegerTwoBytes desiredVolume) {
            volume = desiredVolume;
            getLastChange().setEventedValue(instanceId, new RenderingControlVariable.Volume(
                    new ChannelVolume(Channel.Master, volume.getValue().intValue())));
        }

        @Override
        protected Channel[] getCurrentChannels() {
            return new Channel[]{Channel.Master};
        }
    }
}
