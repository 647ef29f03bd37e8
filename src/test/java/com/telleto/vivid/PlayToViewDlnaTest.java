/*
 * Robolectric tests that drive PlayToView against the TV that AppWithTv starts, checking both the
 * view's transport state and the commands and fetches the TV writes to its log. Every step waits
 * on a condition through Host.await, since the renderer answers asynchronously. launchWithTv comes
 * first in each test: it launches the app and waits until the TV's transport service exposes
 * actions and a state is known. tearDown closes the app so no TV outlives its test.
 */
package com.telleto.vivid;

import android.net.wifi.WifiManager;
import android.view.Gravity;

import com.telleto.vivid.host.Host;
import com.telleto.vivid.host.HostContext;
import com.telleto.vivid.views.AppWithTv;
import com.telleto.vivid.views.NowPlayingView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.support.model.TransportState;
import org.jupnp.util.MimeType;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.telleto.vivid.browse.QueueContainer;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class PlayToViewDlnaTest {

    private final AppWithTv app = new AppWithTv();

    @After
    public void tearDown() {
        app.close();
    }

    /** The app started as the launcher does, with the stand-in TV found and made the active renderer. */
    private PlayToView launchWithTv() throws Exception {
        app.startTv().launch(AppWithTv.LAUNCHER);
        PlayToView view = AppWithTv.renderer();
        Host.await("the TV active", () -> view.getAVTransportService() != null
                && view.getAVTransportService().hasActions() && view.transportState != null, 30000);
        return view;
    }

    private boolean logged(String line) {
        return app.tv.getLog().contains(line);
    }

    @Test
    public void playsPausesSeeksAndStopsOnTheTv() throws Exception {
        PlayToView view = launchWithTv();
        String url = "http://videos.example/media/clip.mp4";
        view.playMediaWithOptions(app.controller.get(), url, MimeType.valueOf("video/mp4"), 0, "Clip", null,
                "http://videos.example/", false, null, 600000, null);
        Host.await("the TV playing the clip", () -> logged("SetAVTransportURI " + url) && logged("Play")
                && view.isPlaying() && view.transportState == TransportState.PLAYING, 30000);
        // The TV must actually fetch the clip and be answered 200, not just accept the URI.
        Host.await("the clip fetched", () -> app.tv.getLog().stream().anyMatch(l -> l.startsWith("GET " + url + " 200 ")), 10000);

        NowPlayingView panel = view.getDeviceView();
        Host.openDrawer(app.controller.get(), Gravity.END);
        // Opening the end drawer shows the panel, whose position polling is then awaited; the
        // 600000 ms passed above comes back as a 600-second duration.
        Host.await("the position polled", () -> panel.getDurationSeconds() == 600 && panel.getPositionSeconds() >= 1, 20000);

        view.togglePlayPause();
        Host.await("paused", () -> logged("Pause") && view.transportState == TransportState.PAUSED_PLAYBACK, 10000);
        view.togglePlayPause();
        Host.await("resumed", () -> view.transportState == TransportState.PLAYING, 10000);

        // the URL it plays sent again with a position: a seek, not a reload
        view.playMediaWithOptions(app.controller.get(), url, MimeType.valueOf("video/mp4"), 120, "Clip", null,
                "http://videos.example/", false, null, 600000, null);
        // 120 seconds is sent as the time 00:02:00. The single SetAVTransportURI checked next
        // shows that the URI was not set again.
        Host.await("sought to 2 minutes", () -> logged("Seek 00:02:00") && panel.getPositionSeconds() >= 120, 20000);
        assertEquals(1, app.tv.getLog().stream().filter(l -> l.startsWith("SetAVTransportURI")).count());

        panel.seekTo(200, true);
        // 200 seconds becomes 00:03:20, that is 3 × 60 + 20.
        Host.await("sought to 200 s", () -> logged("Seek 00:03:20") && panel.getPositionSeconds() >= 200, 20000);

        // a further play on the same TV takes its Wi-Fi lock again, and the stop still lets it go
        view.seekTo(20);
        Host.await("played again", () -> view.seekPosition == 20, 10000);
        Host.pauseAsAUser();
        // The lock is read before stop so the same object can be checked as released afterwards.
        WifiManager.WifiLock lock = view.wifiLocks.get(view.getRenderer());
        view.stop();
        Host.await("stopped", () -> logged("Stop") && view.transportState == TransportState.STOPPED, 10000);
        assertFalse(lock.isHeld());
    }

    @Test
    public void aUriTheTvRefusesIsSentAgainThroughTheAppsProxy() throws Exception {
        PlayToView view = launchWithTv();
        String url = "https://videos.example/media/clip.mp4";
        view.playMediaWithOptions(app.controller.get(), url, MimeType.valueOf("video/mp4"), 0, "Clip", null,
                "http://videos.example/", false, null, 0, null);
        // The expected proxy form of the URL comes from QueueContainer, so the test follows
        // whatever proxy address the app builds.
        String proxied = "SetAVTransportURI " + QueueContainer.getInstance().proxyUrlOf(url);
        Host.await("the proxy URL sent and played", () -> logged(proxied) && logged("Play"), 30000);
        // The refused direct URL must appear in the log, and before the proxied one, which shows
        // that the retry came after the refusal.
        int refused = app.tv.getLog().indexOf("SetAVTransportURI " + url);
        assertTrue(refused >= 0 && refused < app.tv.getLog().indexOf(proxied));
    }
}
