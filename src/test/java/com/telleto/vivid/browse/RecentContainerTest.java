/*
 * Checks that media played on this device through PlayToView.playFromSite is listed once per URL
 * in RecentContainer. It also checks that playing starts an activity given the original URL, and
 * that a URL passed as its queue proxy is treated as the media it proxies.
 */
package com.telleto.vivid.browse;

import android.content.Intent;

import com.telleto.vivid.PlayToView;
import com.telleto.vivid.VividApp;
import com.telleto.vivid.activities.MainActivity;
import com.telleto.vivid.devices.DeviceManagerImpl;
import com.telleto.vivid.host.Host;
import com.telleto.vivid.host.HostContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.util.MimeType;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class RecentContainerTest {
    static final String TONE = "http://radio.example/media/tone.wav", CHIME = "http://radio.example/media/chime.wav";
    ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        if (main != null)
            main.close();
        Host.shutdown();
    }

    @Test
    public void mediaPlayedHereIsListedOnceUnderRecent() throws Exception {
        main = DeviceMediaTest.launch();
        VividApp app = (VividApp) main.get().getApplication();
        // getMediaSite needs the sites loaded, so the test waits for them before looking one up.
        Host.await("the sites", app::isSitesLoaded, 20000);
        MediaSite radio = app.getMediaSite("radio.example");
        PlayToView player = DeviceManagerImpl.getInstance().getRendererController();
        MimeType wav = MimeType.valueOf("audio/wav");
        for (String url : new String[] {TONE, CHIME, TONE})
            player.playFromSite(radio, url, "http://radio.example/", null, null, wav, false, null, null);

        RecentContainer recent = RecentContainer.getInstance();
        // TONE, CHIME, TONE gives two entries, not three, because the repeated TONE is not added
        // again.
        assertEquals(Arrays.asList("Sample Radio Media", "Sample Radio Media"), DeviceMediaTest.itemTitles(recent));
        String proxy = recent.getItems().get(0).getFirstResource().getValue();
        QueueContainer queue = QueueContainer.getInstance();
        // The first entry's resource is a proxy URL, which the queue maps back to TONE.
        assertEquals(TONE, queue.fromProxyUrl(proxy, null));
        // The first activity started carries the raw TONE URL as its data, not a proxy.
        Intent played = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(TONE, played.getDataString());

        // the same media by the proxy URL that the queue gives renderers is not listed again
        player.playFromSite(radio, queue.proxyUrlOf(TONE), "http://radio.example/", null, null, wav, false, null, null);
        // Still two entries: the proxy URL counts as the TONE it proxies.
        assertEquals(2, recent.getItems().size());
    }
}
