package com.telleto.vivid.devices.a;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.telleto.vivid.PlayToView;
import com.telleto.vivid.PlaybackListener;
import com.telleto.vivid.R;
import com.telleto.vivid.activities.MainActivity;
import com.telleto.vivid.devices.DeviceManagerImpl;
import com.telleto.vivid.host.Host;
import com.telleto.vivid.host.HostContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.meta.Device;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.item.Item;
import org.jupnp.util.MimeType;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.Inet4Address;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.airplay.AirplayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** AirPlay renderers: found over mDNS or added by address, and played on (standin.airplay.AirplayServer). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class AirplayDeviceTest {
    private static final String CLIP = "http://videos.example/media/clip.mp4";
    private AirplayServer airplay;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null)
            controller.close();
        if (airplay != null)
            airplay.stop();
        System.clearProperty("net.mdns.interface");
        Host.shutdown();
    }

    /** Starts the stand-in (advertised over mDNS or not) and the app as the launcher does; the app's mDNS on this machine's address. */
    private MainActivity launch(String name, boolean advertise) throws Exception {
        Host.connectWifi();
        Host.startFeedServer();
        System.setProperty("net.mdns.interface", Host.localAddress().getHostAddress());
        if (airplay == null) {
            airplay = new AirplayServer(Host.localAddress(), name, 0, advertise);
            airplay.start();
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        return controller.get();
    }

    /** How many of the renderers found (or of the devices given) have that name. */
    private static int count(String name, Device... devices) {
        DeviceManagerImpl manager = DeviceManagerImpl.peekInstance();
        if (devices.length == 0 && manager != null)
            devices = manager.getRootDevices().toArray(new Device[0]);
        int n = 0;
        for (Device device : devices)
            if (device.getDetails() != null && name.equals(device.getDetails().getFriendlyName()))
                n++;
        return n;
    }

    private static Device renderer(String name) {
        for (Device device : DeviceManagerImpl.peekInstance().getRootDevices())
            if (device.getDetails() != null && name.equals(device.getDetails().getFriendlyName()))
                return device;
        return null;
    }

    private void awaitLog(String line) throws InterruptedException {
        Host.await("\"" + line + "\" in " + airplay.getLog(), () -> airplay.getLog().contains(line), 20000);
    }

    /**
     * Waits as a user would between two presses: jUPnP drops a LastChange event (the renderer's state
     * on its way to PlayToView) that comes less than 200 ms after the one before.
     */
    private static void userPause() throws InterruptedException {
        long end = System.currentTimeMillis() + 400;
        Host.await("a moment", () -> System.currentTimeMillis() > end, 5000);
    }

    @Test
    public void foundOverMdnsBecomesTheActiveRenderer() throws Exception {
        launch("Stand-in Apple TV", true);
        Host.await("the AirPlay device", () -> count("Stand-in Apple TV") == 1, 30000);
        DeviceManagerImpl manager = DeviceManagerImpl.peekInstance();
        Host.await("it active", () -> manager.getActiveRenderer() == renderer("Stand-in Apple TV"), 10000);
        assertEquals("MediaRenderer", manager.getActiveRenderer().getType().getType());
    }

    @Test
    public void addedByAddressAndRestoredOnTheNextStart() throws Exception {
        MainActivity activity = launch("Den TV", false);
        DeviceManagerImpl manager = DeviceManagerImpl.peekInstance();
        Host.await("the search", () -> manager.getUpnpService() != null, 20000);
        manager.getRendererController().showDeviceDialog(activity, null);
        Host.await("the device dialog", () -> ShadowDialog.getLatestDialog() != null, 5000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog manual = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner type = manual.findViewById(R.id.manual_ip_device_type);
        for (int i = 0; i < type.getCount(); i++)
            if (activity.getString(R.string.device_atv).equals(type.getItemAtPosition(i)))
                type.setSelection(i);
        Host.await("AirPlay chosen", () -> activity.getString(R.string.device_atv).equals(type.getSelectedItem()), 5000);
        ((EditText) manual.findViewById(R.id.manual_ip_entry)).setText(Host.localAddress().getHostAddress() + ":" + airplay.getPort());
        ((EditText) manual.findViewById(R.id.manual_ip_name)).setText("Den");
        manual.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await("the added renderer", () -> count("Den") == 1 && manager.getActiveRenderer() == renderer("Den"), 20000);
        manager.getRendererController().playMedia(activity, CLIP, MimeType.valueOf("video/mp4"), 0, null);
        awaitLog("play " + CLIP + " 0.000000");

        controller.close();
        controller = null;
        Host.shutdown();
        launch("Den TV", false);
        Host.await("the saved device back", () -> count("Den") == 1, 30000);
    }

    /** The finder keys its devices by address: one found over mDNS and then added by address stays one device. */
    @Test
    public void addingAFoundDeviceByAddressAddsNoSecond() throws Exception {
        launch("Hall TV", true);
        Host.await("the AirPlay device", () -> count("Hall TV") == 1, 30000);
        DeviceManagerImpl manager = DeviceManagerImpl.peekInstance();
        com.telleto.vivid.devices.Device finder = null;
        for (com.telleto.vivid.devices.Device each : manager.getDeviceList())
            if (each instanceof AirplayDeviceFinder)
                finder = each;
        manager.registerDevice(finder, "Hall copy", (Inet4Address) Host.localAddress(), airplay.getPort(), false);
        assertEquals(0, count("Hall copy", manager.getUpnpService().getRegistry().getDevices().toArray(new Device[0])));
        assertEquals(1, count("Hall TV"));
    }

    @Test
    public void playsPausesResumesSeeksStopsAndShowsPhotos() throws Exception {
        MainActivity activity = launch("Living TV", true);
        DeviceManagerImpl manager = DeviceManagerImpl.peekInstance();
        Host.await("it active", () -> count("Living TV") == 1 && manager.getActiveRenderer() == renderer("Living TV"), 30000);
        PlayToView view = manager.getRendererController();
        AtomicReference<TransportState> state = new AtomicReference<>();
        view.addStatusListener(new PlaybackListener() {
            public void onStatusEvent(String status, int value) {
            }

            public void onTransportStateChanged(TransportState newState) {
                state.set(newState);
            }

            public boolean onItemFinished(Item item) {
                return true;
            }
        });
        view.getDeviceView().setUpdating(true);

        view.playMedia(activity, CLIP, MimeType.valueOf("video/mp4"), 0, null);
        awaitLog("play " + CLIP + " 0.000000");
        userPause();
        view.pause();
        awaitLog("rate 0");
        Host.await("paused", () -> state.get() == TransportState.PAUSED_PLAYBACK, 20000);
        userPause();
        view.play();
        awaitLog("rate 1");
        Host.await("playing again, with the position polled", () -> view.isPlaying()
                && view.getDeviceView().getPositionSeconds() >= 1, 20000);
        view.getDeviceView().seekTo(40, true);
        awaitLog("scrub 40");
        Host.await("at 40 s", () -> view.getDeviceView().getPositionSeconds() >= 40, 20000);
        userPause();
        view.stop();
        awaitLog("stop");
        Host.await("stopped", () -> state.get() == TransportState.STOPPED || state.get() == TransportState.NO_MEDIA_PRESENT, 20000);

        view.playMedia(activity, "http://videos.example/thumb.jpg", MimeType.valueOf("image/jpeg"), 0, null);
        Host.await("the photo", () -> airplay.getLog().toString().contains("photo "), 20000);
        List<String> log = airplay.getLog();
        assertTrue(Integer.parseInt(log.get(log.size() - 1).substring(6)) > 0);
        assertEquals(1, log.stream().filter(line -> line.startsWith("play ")).count());
    }

    /** Media that ends on the device (an empty playback-info with under 2 s left) is reported as no media, not sent again. */
    @Test
    public void mediaThatEndsIsReportedAsNoMedia() throws Exception {
        MainActivity activity = launch("Kitchen TV", true);
        DeviceManagerImpl manager = DeviceManagerImpl.peekInstance();
        Host.await("it active", () -> count("Kitchen TV") == 1 && manager.getActiveRenderer() == renderer("Kitchen TV"), 30000);
        PlayToView view = manager.getRendererController();
        AtomicReference<TransportState> state = new AtomicReference<>();
        view.addStatusListener(new PlaybackListener() {
            public void onStatusEvent(String status, int value) {
            }

            public void onTransportStateChanged(TransportState newState) {
                state.set(newState);
            }

            public boolean onItemFinished(Item item) {
                return true;
            }
        });
        view.getDeviceView().setUpdating(true);
        String tone = "http://radio.example/media/tone.wav";
        view.playMedia(activity, tone, MimeType.valueOf("audio/wav"), 0, null);
        awaitLog("ended " + tone);
        Host.await("no media", () -> state.get() == TransportState.NO_MEDIA_PRESENT, 30000);
        assertEquals(1, airplay.getLog().stream().filter(line -> line.startsWith("play ")).count());
        assertSame(TransportState.NO_MEDIA_PRESENT, state.get());
    }
}
