/*
 * Runs playback tests against a RokuEcpServer, with or without the "12345" channel installed,
 * using the ReceiverPlayback base for launching, state tracking and transport checks. A test waits
 * until the app has chosen the server as its renderer, sends one tone, and reads the launch
 * parameters the server recorded. It also calls the renderer's AVTransport implementation
 * directly, and covers adding a device by address and the prompt to install the missing channel.
 * The server is stopped after each test so its port is free again.
 */
package com.telleto.vivid.devices.roku;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.telleto.vivid.PlayToView;
import com.telleto.vivid.devices.DeviceManagerImpl;
import com.telleto.vivid.devices.ReceiverPlayback;
import com.telleto.vivid.host.Host;
import com.telleto.vivid.host.HostContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.model.TransportState;
import org.jupnp.util.MimeType;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.roku.RokuEcpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class RokuTest extends ReceiverPlayback {
    /**
     * The media URL every send uses and the value the channel must report back as realUrl.
     */
    static final String TONE = "http://radio.example/media/tone.wav";
    RokuEcpServer roku;

    @After
    public void stopRoku() {
        if (roku != null)
            roku.stop();
    }

    /**
     * With channelInstalled false, the server has no "12345" channel, which is the case
     * withoutTheChannelSendingAsksToAddIt needs.
     */
    PlayToView launchWithRoku(boolean channelInstalled) throws Exception {
        roku = new RokuEcpServer(Host.connectWifi(), 8060);
        if (channelInstalled)
            roku.installChannel("12345", "PlayTo");
        roku.start();
        return launch();
    }

    /** As the local player sends what it plays, with its duration in ms (MediaPlayerView). */
    void send(PlayToView player) {
        // The duration here is 150000 ms; the channel reports it later as "150.0", the same length
        // in seconds.
        player.playMediaWithOptions(controller.get(), TONE, MimeType.valueOf("audio/wav"), 0, "Tone", null, null, false, null, 150000, null);
    }

    @Test
    public void foundRokuPlaysPausesSeeksAndStops() throws Exception {
        PlayToView player = launchWithRoku(true);
        Host.await("the Roku as the renderer", () -> player.getRenderer() != null
                && player.getRenderer().getDisplayString().startsWith("Roku"), 30000);
        send(player);
        Host.await("playing on the Roku", () -> state == TransportState.PLAYING && roku.channel() != null, 30000);
        Map<String, String> launch = roku.channel().getParams();
        assertEquals(TONE, launch.get("realUrl"));
        // The channel is sent a URL that goes through the app's /proxy/ path, while realUrl keeps
        // the original, so both are checked.
        assertTrue(launch.get("url"), launch.get("url").contains("/proxy/"));
        assertEquals("150.0", launch.get("duration"));
        // The server records the stream format "wav" for this audio/wav tone.
        assertEquals("wav", launch.get("streamFormat"));
        pausePlaySeekStop(player, roku::channel);

        // a URI set without metadata: the media info is that URI's, not the last one's with its duration
        RokuTransportService service = (RokuTransportService) ((LocalService<?>) player.getRenderer()
                .findService(new UDAServiceType("AVTransport"))).getManager().getImplementation();
        service.setAVTransportURI(new UnsignedIntegerFourBytes(0), "http://radio.example/media/other.wav", "");
        assertEquals("http://radio.example/media/other.wav", service.getMediaInfo(null).getCurrentURI());
        // "00:00:00" shows that the 150 s duration of the earlier media was not carried over to
        // the new URI.
        assertEquals("00:00:00", service.getMediaInfo(null).getMediaDuration());
    }

    @Test
    public void rokuAddedByAddressIsARendererAndComesBackOnTheNextStart() throws Exception {
        launchWithRoku(true);
        Host.await("the search", () -> DeviceManagerImpl.peekInstance().getUpnpService() != null, 30000);
        // 999 is out of range for an IPv4 octet, so this address cannot be resolved; the app shows
        // a "Host not found" toast and adds no renderer.
        addByAddress("Roku", "999.1.2.3", "Nowhere");
        assertTrue(ShadowToast.showedToast("Host not found"));
        addByAddress("Roku", Host.localAddress().getHostAddress(), "Den");
        awaitRenderer("Den 3930X");
        restart();
        awaitRenderer("Den 3930X");
    }

    @Test
    public void withoutTheChannelSendingAsksToAddIt() throws Exception {
        PlayToView player = launchWithRoku(false);
        Host.await("the Roku as the renderer", () -> player.getRenderer() != null, 30000);
        send(player);
        // The app asks through an AlertDialog; the wait ends only once that dialog is the latest
        // one and is showing.
        Host.await("the question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 20000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the dialog installs channel "12345" on the server.
        Host.await("the feed's channel added", () -> roku.isInstalled("12345"), 20000);
        // Nothing was played: adding the channel does not send the media on its own.
        assertTrue(roku.played().isEmpty());
    }
}
