package com.telleto.vivid.devices.cast;

import android.content.Intent;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.telleto.vivid.PlayToView;
import com.telleto.vivid.PlaybackListener;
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

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Cast renderers: the stand-in Cast devices that the setting vivid.cast.devices names (stubs/android/support/v7/media). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class CastTransportServiceTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null)
            controller.close();
        System.clearProperty("vivid.cast.devices");
        Host.shutdown();
    }

    private static Device renderer(String name) {
        for (Device device : DeviceManagerImpl.peekInstance().getRootDevices())
            if (device.getDetails() != null && name.equals(device.getDetails().getFriendlyName()))
                return device;
        return null;
    }

    /** Found by CastDeviceFinder (a loopback route is not), then played on through PlayToView and CastTransportService. */
    /**
     * Waits as a user would between two presses: jUPnP drops a LastChange event (the renderer's state
     * on its way to PlayToView) that comes less than 200 ms after the one before.
     */
    private static void userPause() throws InterruptedException {
        long end = System.currentTimeMillis() + 400;
        Host.await("a moment", () -> System.currentTimeMillis() > end, 5000);
    }

    @Test
    public void foundAndPlaysAnItemSentByTheTransport() throws Exception {
        Host.connectWifi();
        Host.startFeedServer();
        System.setProperty("vivid.cast.devices", "Living Room@" + Host.localAddress().getHostAddress() + ":8009,Loop@127.0.0.1:8009");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        DeviceManagerImpl manager = DeviceManagerImpl.peekInstance();
        Host.await("the Cast device active", () -> renderer("Living Room") != null
                && manager.getActiveRenderer() == renderer("Living Room"), 30000);
        assertNull(renderer("Loop"));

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
        String url = "http://videos.example/media/clip.mp4";
        view.playMedia(activity, url, MimeType.valueOf("video/mp4"), 0, null);
        CastContext cast = CastContext.getSharedInstance(activity);
        Host.await("the load", () -> {
            CastSession session = cast.getSessionManager().getCurrentCastSession();
            return session != null && session.getRemoteMediaClient() != null
                    && session.getRemoteMediaClient().getMediaStatus() != null;
        }, 20000);
        RemoteMediaClient client = cast.getSessionManager().getCurrentCastSession().getRemoteMediaClient();
        assertEquals(url, client.getMediaInfo().getContentId());
        assertEquals("video/mp4", client.getMediaInfo().getContentType());
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, client.getMediaStatus().getPlayerState());

        userPause();
        view.pause();
        Host.await("paused", () -> client.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED
                && state.get() == TransportState.PAUSED_PLAYBACK, 20000);
        userPause();
        view.play();
        Host.await("playing again", () -> client.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING
                && view.isPlaying(), 20000);
        view.getDeviceView().seekTo(40, true);
        Host.await("at 40 s", () -> client.getMediaStatus().getStreamPosition() == 40000
                && view.getDeviceView().getPositionSeconds() == 40, 20000);
        userPause();
        view.stop();
        Host.await("stopped", () -> client.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_IDLE
                && state.get() == TransportState.STOPPED, 20000);
    }
}
