/*
 * Runs playback tests against a DialServer that has the "PlayTo" app installed, using the
 * ReceiverPlayback base for launching the app, tracking transport state and checking pause, play,
 * seek and stop. Each test starts the server on the address that connectWifi reports, launches the
 * app, and waits until the app has picked the server as its renderer. It then checks what the
 * server received, that a renderer added by address survives a restart, or that a load failure
 * reaches the app. The server is stopped after every test, so the next test can bind its port
 * again.
 */
package com.telleto.vivid.devices.dial;

import com.telleto.vivid.PlayToView;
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

import java.util.Map;

import standin.dial.DialServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class DialTest extends ReceiverPlayback {
    /**
     * Set only by launchWithFireTv, so it stays null when a test fails before that call; stopTv
     * checks for null for that reason.
     */
    DialServer tv;

    @After
    public void stopTv() {
        if (tv != null)
            tv.stop();
    }

    PlayToView launchWithFireTv() throws Exception {
        // connectWifi must run before the server is created, because it reports the Wi-Fi state
        // and returns the address the server binds to, which puts the server on the app's own
        // network.
        tv = new DialServer(Host.connectWifi(), 8008);
        tv.installApp("PlayTo");
        tv.start();
        return launch();
    }

    void send(PlayToView player, String url) {
        // Only the URL changes between tests: the MIME type is audio/wav, the title is "Tone", and
        // the other options are null, false or 0.
        player.playMediaWithOptions(controller.get(), url, MimeType.valueOf("audio/wav"), 0, "Tone", null, null, false, null, 0, null);
    }

    @Test
    public void foundFireTvPlaysPausesSeeksAndStops() throws Exception {
        PlayToView player = launchWithFireTv();
        Host.await("the Fire TV as the renderer", () -> player.getRenderer() != null
                && player.getRenderer().getDisplayString().startsWith("Amazon"), 30000);
        send(player, "http://radio.example/media/tone.wav");
        // Both sides must agree before the parameters are read: the app reports PLAYING and the
        // server has opened a channel, so tv.channel() is not null on the next line.
        Host.await("playing on the Fire TV", () -> state == TransportState.PLAYING && tv.channel() != null, 30000);
        Map<String, String> launch = tv.channel().getParams();
        assertEquals("http://radio.example/media/tone.wav", launch.get("url"));
        // The server records a streamType of "audio" for this audio/wav media.
        assertEquals("audio", launch.get("streamType"));
        pausePlaySeekStop(player, tv::channel);
    }

    @Test
    public void fireTvAddedByAddressIsARendererAndComesBackOnTheNextStart() throws Exception {
        launchWithFireTv();
        // addByAddress needs the device manager's UPnP service, so the test waits for it to exist
        // first.
        Host.await("the search", () -> DeviceManagerImpl.peekInstance().getUpnpService() != null, 30000);
        addByAddress("Fire TV (DIAL)", Host.localAddress().getHostAddress(), "Den");
        // The renderer is expected under the name given when it was added, "Den", followed by the
        // rest of its display name; the same wait after restart shows that the added device is
        // remembered.
        awaitRenderer("Den AFTMM");
        restart();
        awaitRenderer("Den AFTMM");
    }

    @Test
    public void mediaTheReceiverCannotLoadIsReportedAsAFailure() throws Exception {
        PlayToView player = launchWithFireTv();
        Host.await("the Fire TV as the renderer", () -> player.getRenderer() != null, 30000);
        send(player, "http://radio.example/media/missing.wav");
        // A load the receiver cannot do shows up as TransportState.CUSTOM, with the reason in its
        // value: "http 404" for the missing file.
        Host.await("the failure", () -> state == TransportState.CUSTOM, 30000);
        assertEquals("http 404", state.getValue());
    }
}
