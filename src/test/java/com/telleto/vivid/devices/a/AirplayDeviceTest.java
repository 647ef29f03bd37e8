/*
 * Tests AirplayDevice and AirplayDeviceFinder, and their use by DeviceManagerImpl, against an
 * AirplayServer on this machine. The server's log records each request as a line: play with URL
 * and start position, rate 0 or 1, scrub, stop, ended or photo. launch points the app's mDNS at
 * this machine's address, then starts the server, advertised or not, and then the app. tearDown
 * stops the server and restores the mDNS property and the default locale. Two tests build
 * AirplayDevice or AirplayDeviceFinder directly to check how a playback-info reply and a late
 * attach are handled.
 */
package com.telleto.vivid.devices.a;

import android.os.Looper;

import com.telleto.vivid.PlayToView;
import com.telleto.vivid.R;
import com.telleto.vivid.devices.DeviceManagerImpl;
import com.telleto.vivid.devices.ReceiverPlayback;
import com.telleto.vivid.host.Host;
import com.telleto.vivid.host.HostContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.meta.Device;
import org.jupnp.support.model.TransportState;
import org.jupnp.util.MimeType;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.ServiceInfo;

import standin.airplay.AirplayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AirPlay renderers: found over mDNS or added by address, and played on (standin.airplay.AirplayServer). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class AirplayDeviceTest extends ReceiverPlayback {
    private static final String CLIP = "http://videos.example/media/clip.mp4";
    private AirplayServer airplay;
    /**
     * The default locale when the test was built, put back after each test because one test
     * switches it.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        if (airplay != null)
            airplay.stop();
        System.clearProperty("net.mdns.interface");
        Locale.setDefault(locale);
    }

    /** Starts the stand-in (advertised over mDNS or not) and the app as the launcher does; the app's mDNS on this machine's address. */
    private PlayToView launch(String name, boolean advertise) throws Exception {
        Host.connectWifi();
        // The property is set before the server and the app start, so the app's mDNS uses this
        // address.
        System.setProperty("net.mdns.interface", Host.localAddress().getHostAddress());
        airplay = new AirplayServer(Host.localAddress(), name, 0, advertise);
        airplay.start();
        return launch();
    }

    /** How many of the renderers found (or of the devices given) have that name. */
    private static int count(String name, Device... devices) {
        DeviceManagerImpl manager = DeviceManagerImpl.peekInstance();
        // With no devices given, the manager's root devices are counted; if there is no manager
        // yet, the count is 0.
        if (devices.length == 0 && manager != null)
            devices = manager.getRootDevices().toArray(new Device[0]);
        int n = 0;
        for (Device device : devices)
            if (device.getDetails() != null && name.equals(device.getDetails().getFriendlyName()))
                n++;
        return n;
    }

    private void awaitLog(String line) throws InterruptedException {
        // The description includes the log, so a timeout shows what the server did receive.
        Host.await("\"" + line + "\" in " + airplay.getLog(), () -> airplay.getLog().contains(line), 20000);
    }

    /** Launches beside the stand-in, advertised, and waits for it as the active renderer. */
    private PlayToView launchActive(String name) throws Exception {
        PlayToView view = launch(name, true);
        // Exactly one renderer must have the name, and it must be the active one.
        Host.await("it active", () -> count(name) == 1 && DeviceManagerImpl.peekInstance().getActiveRenderer() == renderer(name), 30000);
        return view;
    }

    @Test
    public void addedByAddressAndRestoredOnTheNextStart() throws Exception {
        PlayToView view = launch("Den TV", false);
        DeviceManagerImpl manager = DeviceManagerImpl.peekInstance();
        // The add waits until the manager has its UPnP service.
        Host.await("the search", () -> manager.getUpnpService() != null, 20000);
        // The address is the server's host:port, and the type is the text of R.string.device_atv
        // as the spinner shows it.
        addByAddress(controller.get().getString(R.string.device_atv), Host.localAddress().getHostAddress() + ":" + airplay.getPort(), "Den");
        Host.await("the added renderer", () -> count("Den") == 1 && manager.getActiveRenderer() == renderer("Den"), 20000);
        // With a decimal-comma locale, the awaited log line still expects the start position
        // written with a point.
        Locale.setDefault(Locale.GERMANY); // a phone whose numbers have a decimal comma
        view.playMedia(controller.get(), CLIP, MimeType.valueOf("video/mp4"), 0, null);
        awaitLog("play " + CLIP + " 0.000000");

        restart();
        // The server is not advertised, so only the saved address can bring Den back.
        Host.await("the saved device back", () -> count("Den") == 1, 30000);
    }

    /** The finder keys its devices by address: one found over mDNS and then added by address stays one device. */
    @Test
    public void addingAFoundDeviceByAddressAddsNoSecond() throws Exception {
        launch("Hall TV", true);
        Host.await("the AirPlay device", () -> count("Hall TV") == 1, 30000);
        DeviceManagerImpl manager = DeviceManagerImpl.peekInstance();
        // The AirplayDeviceFinder among the manager's devices is picked and handed the found
        // device's address and port under a new name.
        com.telleto.vivid.devices.Device finder = null;
        for (com.telleto.vivid.devices.Device each : manager.getDeviceList())
            if (each instanceof AirplayDeviceFinder)
                finder = each;
        manager.registerDevice(finder, "Hall copy", (Inet4Address) Host.localAddress(), airplay.getPort(), false);
        // The registry holds no device named Hall copy, and Hall TV is still counted once.
        assertEquals(0, count("Hall copy", manager.getUpnpService().getRegistry().getDevices().toArray(new Device[0])));
        assertEquals(1, count("Hall TV"));
    }

    @Test
    public void playsPausesResumesSeeksStopsAndShowsPhotos() throws Exception {
        PlayToView view = launchActive("Living TV");
        assertEquals("MediaRenderer", DeviceManagerImpl.peekInstance().getActiveRenderer().getType().getType());

        view.playMedia(controller.get(), CLIP, MimeType.valueOf("video/mp4"), 0, null);
        awaitLog("play " + CLIP + " 0.000000");
        Host.pauseAsAUser();
        view.pause();
        // Pausing reaches the server as rate 0, and resuming as rate 1.
        awaitLog("rate 0");
        Host.await("paused", () -> state == TransportState.PAUSED_PLAYBACK, 20000);
        Host.pauseAsAUser();
        view.play();
        awaitLog("rate 1");
        Host.await("playing again, with the position polled", () -> view.isPlaying()
                && view.getDeviceView().getPositionSeconds() >= 1, 20000);
        view.getDeviceView().seekTo(40, true);
        awaitLog("scrub 40");
        Host.await("at 40 s", () -> view.getDeviceView().getPositionSeconds() >= 40, 20000);
        Host.pauseAsAUser();
        view.stop();
        awaitLog("stop");
        // After the stop, either stopped or no media is accepted.
        Host.await("stopped", () -> state == TransportState.STOPPED || state == TransportState.NO_MEDIA_PRESENT, 20000);

        view.playMedia(controller.get(), "http://videos.example/thumb.jpg", MimeType.valueOf("image/jpeg"), 0, null);
        Host.await("the photo", () -> airplay.getLog().toString().contains("photo "), 20000);
        List<String> log = airplay.getLog();
        // A photo line is the six characters "photo " followed by a number, which must be above
        // zero.
        assertTrue(Integer.parseInt(log.get(log.size() - 1).substring(6)) > 0);
        // Only the video went out as a play request; the photo was sent by its own request.
        assertEquals(1, log.stream().filter(line -> line.startsWith("play ")).count());
    }

    /** A finder attached once discovery runs gets the services of its types, and the app's context. */
    @Test
    public void aFinderAttachedLaterFindsItsServices() throws Exception {
        launchActive("Porch TV");
        List<String> found = new CopyOnWriteArrayList<>();
        // The finder records each device it would create, noting whether its context is set, and
        // creates none.
        new AirplayDeviceFinder() {
            @Override
            protected Device createDevice(String name, InetAddress address, int port, ServiceInfo info) {
                found.add(name + (context != null ? " with" : " without") + " context");
                return null;
            }
        }.attach(DeviceManagerImpl.peekInstance());
        // Three seconds of main-looper time pass, so that delayed retry is due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // its retry of a service not yet resolved
        Host.await("the service", () -> found.contains("Porch TV with context"), 20000);
    }

    /** A playback-info with readyToPlay and no rate: ready media plays, unready media loads. */
    @Test
    public void readyToPlayWithoutARate() {
        String[] ready = {"true"};
        // sendAction is overridden, so this device sends nothing, and every reply is the plist
        // built from ready[0].
        AirplayDevice device = new AirplayDevice(RuntimeEnvironment.getApplication(), null, 7000, null) {
            @Override
            public String sendAction(AirplayAction action) {
                return "<plist version=\"1.0\"><dict><key>readyToPlay</key><" + ready[0] + "/></dict></plist>";
            }
        };
        // getMediaInfo reads the reply, and getTransportInfo then reports PLAYING for true and
        // TRANSITIONING for false.
        device.getMediaInfo(null);
        assertSame(TransportState.PLAYING, device.getTransportInfo(null).getCurrentTransportState());
        ready[0] = "false";
        device.getMediaInfo(null);
        assertSame(TransportState.TRANSITIONING, device.getTransportInfo(null).getCurrentTransportState());
    }

    /** Media that ends on the device (an empty playback-info with under 2 s left) is reported as no media, not sent again. */
    @Test
    public void mediaThatEndsIsReportedAsNoMedia() throws Exception {
        PlayToView view = launchActive("Kitchen TV");
        String tone = "http://radio.example/media/tone.wav";
        view.playMedia(controller.get(), tone, MimeType.valueOf("audio/wav"), 0, null);
        // The server logs ended once the tone has played through.
        awaitLog("ended " + tone);
        Host.await("no media", () -> state == TransportState.NO_MEDIA_PRESENT, 30000);
        // One play line only: the ended media is not sent again.
        assertEquals(1, airplay.getLog().stream().filter(line -> line.startsWith("play ")).count());
        assertSame(TransportState.NO_MEDIA_PRESENT, state);
    }
}
