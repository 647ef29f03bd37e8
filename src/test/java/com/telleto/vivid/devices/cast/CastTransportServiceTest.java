package com.telleto.vivid.devices.cast;


import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.telleto.vivid.PlayToView;
import com.telleto.vivid.activities.MainActivity;
import com.telleto.vivid.devices.DeviceManagerImpl;
import com.telleto.vivid.devices.ReceiverPlayback;
import com.telleto.vivid.host.Host;
import com.telleto.vivid.host.HostContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.support.model.TransportState;
import org.jupnp.util.MimeType;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Cast renderers: the stand-in Cast devices that the setting vivid.cast.devices names (stubs/android/support/v7/media). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class CastTransportServiceTest extends ReceiverPlayback {

    @After
    public void tearDown() {
        System.clearProperty("vivid.cast.devices");
    }

    /** Found by CastDeviceFinder (a loopback route is not), then played on through PlayToView and CastTransportService. */
    @Test
    public void foundAndPlaysAnItemSentByTheTransport() throws Exception {
        Host.connectWifi();
        // Living Room uses the Wi-Fi address from Host and Loop a loopback address; both use port
        // 8009.
        System.setProperty("vivid.cast.devices", "Living Room@" + Host.localAddress().getHostAddress() + ":8009,Loop@127.0.0.1:8009");
        PlayToView view = launch();
        MainActivity activity = controller.get();
        DeviceManagerImpl manager = DeviceManagerImpl.peekInstance();
        Host.await("the Cast device active", () -> renderer("Living Room") != null
                && manager.getActiveRenderer() == renderer("Living Room"), 30000);
        assertNull(renderer("Loop"));

        String url = "http://videos.example/media/clip.mp4";
        view.playMedia(activity, url, MimeType.valueOf("video/mp4"), 0, null);
        CastContext cast = CastContext.getSharedInstance(activity);
        // The session, its client and a media status can each be missing until the load reaches
        // the device, so all three are checked.
        Host.await("the load", () -> {
            CastSession session = cast.getSessionManager().getCurrentCastSession();
            return session != null && session.getRemoteMediaClient() != null
                    && session.getRemoteMediaClient().getMediaStatus() != null;
        }, 20000);
        RemoteMediaClient client = cast.getSessionManager().getCurrentCastSession().getRemoteMediaClient();
        // The loaded media carries the URL and MIME type given to playMedia.
        assertEquals(url, client.getMediaInfo().getContentId());
        assertEquals("video/mp4", client.getMediaInfo().getContentType());
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, client.getMediaStatus().getPlayerState());

        Host.pauseAsAUser();
        view.pause();
        Host.await("paused", () -> client.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED
                && state == TransportState.PAUSED_PLAYBACK, 20000);
        Host.pauseAsAUser();
        view.play();
        Host.await("playing again", () -> client.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING
                && view.isPlaying(), 20000);
        view.getDeviceView().seekTo(40, true);
        // The client reports the position in milliseconds and the device view in seconds, so 40000
        // matches 40.
        Host.await("at 40 s", () -> client.getMediaStatus().getStreamPosition() == 40000
                && view.getDeviceView().getPositionSeconds() == 40, 20000);
        Host.pauseAsAUser();
        view.stop();
        // A stop leaves the Cast player idle and PlayToView stopped.
        Host.await("stopped", () -> client.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_IDLE
                && state == TransportState.STOPPED, 20000);
    }
}
