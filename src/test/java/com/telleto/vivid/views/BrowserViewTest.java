/*
 * Tests BrowserView pages opened from the feed's sites, driving each page through its "playto"
 * JavaScript interface and its WebViewClient as LaunchedBrowser sets out. They check that media a
 * page reports is offered in its toolbar, then sent to the renderer or queued; that a played video
 * starts MediaPlayerActivity; that playlists resolve to their entries; and that ad hosts are
 * blocked and counted. Further tests cover deep inspection probing requests, redirects opening a
 * new page, and the history and user-agent menus. Each test runs against the servers Host
 * provides, and LaunchedBrowser's tearDown ends it.
 */
package com.telleto.vivid.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;

import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.R;
import com.telleto.vivid.VividApp;
import com.telleto.vivid.activities.MediaPlayerActivity;
import com.telleto.vivid.browse.QueueContainer;
import com.telleto.vivid.host.Host;
import com.telleto.vivid.host.HostContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.support.model.item.Item;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The browser page that the launched app opens for a site of the feed (see LaunchedBrowser). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class BrowserViewTest extends LaunchedBrowser {

    /**
     * A minimal GET for shouldInterceptRequest: not the main frame, no redirect, no gesture and no
     * headers, so only the URL decides the outcome.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void mediaThePageReportsIsOfferedThenSentAndQueued() throws Exception {
        // The renderer is started before launch, so launch waits until the app holds it as its
        // renderer controller.
        launchWithTv();
        VividApp app = (VividApp) controller.get().getApplication();
        BrowserView page = open("Sample Radio");
        // Loading the page evaluates the app's audio script in its WebView; the comparison drops
        // the script's first 11 characters.
        assertEquals(app.getAudioScript().substring(11), shadowOf(page.getWebView()).getLastEvaluatedJavascript());

        // playAudio returns true once it accepts the URL; the offer shows up later, so
        // awaitOffered polls for it.
        assertTrue(playto(page).playAudio(TONE));
        awaitOffered(page, TONE);
        page.sendButton.performClick();
        // contains checks each line independently, so the URI and the Play command may arrive in
        // either order.
        Host.await("the TV playing the tone", () -> tv.getLog().contains("SetAVTransportURI " + TONE) && tv.getLog().contains("Play"), 30000);

        page.queueButton.performClick();
        QueueContainer queue = QueueContainer.getInstance();
        // Queue items hold proxy URLs; fromProxyUrl maps each back so it can be compared with the
        // tone's own URL.
        Host.await("the tone queued", () -> queue.getItems().stream().anyMatch(i -> TONE.equals(queue.fromProxyUrl(((Item) i).getFirstResource().getValue(), null))), 10000);

        // a site that does not play inline sends what a queuing script reports to the TV, once unlocked
        BrowserView videos = open("Sample Videos");
        // On this site, playing what a queuing script reports yields the upgrade message instead
        // of a send; messageOf catches it as a dialog or a toast.
        assertEquals(app.getString(R.string.message_upgrade),
                messageOf(() -> playto(videos).play("http://videos.example/media/clip.mp4", "video", true)));
        // No log line may mention the clip, which shows nothing reached the renderer.
        assertFalse(tv.getLog().stream().anyMatch(l -> l.contains("clip.mp4")));
    }

    @Test
    public void aPlayedVideoOpensTheLocalPlayerAndPlaylistsGiveTheirEntries() throws Exception {
        // No renderer is started here, so a played video goes to the local player instead.
        launch();
        BrowserView videos = open("Sample Videos");
        assertTrue(playto(videos).play("http://videos.example/media/clip.mp4"));
        // The started intent carries the URL as its data and the MIME type as the "mimeType"
        // extra.
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://videos.example/media/clip.mp4", started.getDataString());
        assertEquals("video/mp4", started.getStringExtra("mimeType"));

        BrowserView radio = open("Sample Radio");
        // The playlist URL is not offered itself: it resolves to its entry, here the tone.
        assertTrue(playto(radio).playAudioPlaylist("http://radio.example/playlist.pls"));
        awaitOffered(radio, TONE);
        // The relative playlist path resolves against the page, and with 1 as its second argument
        // it offers the chime.
        assertTrue(playto(radio).playVideoPlaylist("/playlist.m3u", 1));
        awaitOffered(radio, CHIME);
        // a page that is not media is not offered
        assertEquals(radio.getContext().getString(R.string.video_not_found_message) + ": text/html",
                messageOf(() -> assertFalse(playto(radio).play("http://radio.example/", "video"))));
        // The rejected play left the previous offer, the chime, on the send button.
        assertEquals(CHIME, radio.sendButton.getTag());
        // a relative address is looked up where it leads
        assertTrue(playto(radio).playAudio("/media/tone.wav"));
        awaitOffered(radio, TONE);
        // a window the page opens offers what its script reports before it has loaded
        WebView.WebViewTransport transport = radio.getWebView().new WebViewTransport();
        assertTrue(shadowOf(radio.getWebView()).getWebChromeClient().onCreateWindow(radio.getWebView(), false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        // The new window's WebView has its own "playto" object, a separate BrowserView that offers
        // on its own.
        BrowserView window = (BrowserView) shadowOf(transport.getWebView()).getJavascriptInterface("playto");
        assertTrue(window.playAudio(CHIME));
        awaitOffered(window, CHIME);
        // the type probe gives none for a URL that makes no request, or a server that answers neither request
        assertNull(MediaUtils.getContentType("clip.mp4", Collections.emptyMap()));
        // Nothing answers on that loopback port, so both requests fail and the result is null.
        assertNull(MediaUtils.getContentType("http://127.0.0.1:1/clip.mp4", Collections.emptyMap()));
    }

    @Test
    public void theAdCounterShowsAndARedirectOpensTheTarget() throws Exception {
        launch();
        BrowserView radio = open("Sample Radio");
        // setNumAds posts its update to the main looper; idle runs the update before the label is
        // read.
        playto(radio).setNumAds(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, radio.adsLabel.getVisibility());
        assertTrue(radio.adsLabel.getText().toString().contains("2"));

        playto(radio).redirect("http://talk.example/");
        shadowOf(Looper.getMainLooper()).idle();
        // The redirect's effect also runs on the main looper; after idle the shown page is a new
        // BrowserView.
        BrowserView talk = (BrowserView) page();
        assertTrue(talk != radio);
        load(talk, "http://talk.example/");
        // The new page matches its URL to the Talk Shows site, keeps the page it came from as its
        // base URL, and starts with no ads counted.
        assertEquals("Talk Shows", talk.currentSite.getName());
        assertEquals("http://radio.example/", talk.baseUrl);
        assertEquals(View.GONE, talk.adsLabel.getVisibility());
    }

    @Test
    public void adHostsAreBlockedAndDeepInspectionProbesRequests() throws Exception {
        // Turns on ad blocking in the default shared preferences before launch, so the app loads
        // its hosts lists at start.
        RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0)
                .edit().putBoolean("adBlocking", true).commit();
        VividApp app = launch();
        // The hosts lists load in the background; the test waits until both hosts are in the set.
        Host.await("the hosts lists", () -> app.getBlockedHosts().contains("ads.example") && app.getBlockedHosts().contains("video-ads.example"), 10000);
        BrowserView radio = open("Sample Radio");
        WebView web = radio.getWebView();

        // A blocked host gets a non-null response, so the WebView does not fetch it; other hosts
        // get null and load normally.
        assertNotNull(client(radio).shouldInterceptRequest(web, get("http://ads.example/banner.js")));
        assertNull(client(radio).shouldInterceptRequest(web, get("http://radio.example/thumb.jpg")));
        assertTrue(client(radio).shouldOverrideUrlLoading(web, "http://www.video-ads.example/preroll"));
        assertFalse(client(radio).shouldOverrideUrlLoading(web, "http://radio.example/other"));
        // onPageFinished posts the ad count to the label; idle applies it before the text is read.
        client(radio).onPageFinished(web, web.getUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(radio.adsLabel.getText().toString().contains("1"));

        // deep inspection off: requests are not probed; on: a media response is offered
        client(radio).shouldInterceptRequest(web, get(CHIME));
        // Nothing running or queued on the page's OkHttp dispatcher shows that no probe was made.
        assertEquals(0, radio.httpClient.dispatcher().runningCallsCount() + radio.httpClient.dispatcher().queuedCallsCount());
        app.setDeepInspect(true);
        client(radio).shouldInterceptRequest(web, get("http://radio.example/style.css"));
        // Even with deep inspection on, a stylesheet request is not probed.
        assertEquals(0, radio.httpClient.dispatcher().runningCallsCount() + radio.httpClient.dispatcher().queuedCallsCount());
        // A media URL is probed once deep inspection is on, and its response is offered.
        client(radio).shouldInterceptRequest(web, get(CHIME));
        awaitOffered(radio, CHIME);

        // a page on a blocked host is not shown
        client(radio).onPageStarted(web, "http://ads.example/", null);
        assertTrue(page() != radio);
    }

    @Test
    public void historyGoesBackAndForwardAndTheUserAgentMenuReloads() throws Exception {
        launch();
        BrowserView music = open("Music Library");
        WebView web = music.getWebView();
        // The default user agent the app sets on the page's WebView.
        assertEquals("StandIn-Mobile/1.0 (Linux; Mobile)", web.getSettings().getUserAgentString());
        // Robolectric keeps only the history that is pushed; two entries give back and forward
        // something to move through.
        shadowOf(web).pushEntryToHistory("http://music.example/");
        shadowOf(web).pushEntryToHistory("http://music.example/media/tone.wav");
        // Back on the activity steps back in the page's history rather than leaving the page.
        controller.get().onBackPressed();
        assertEquals("http://music.example/", web.getUrl());
        assertTrue(menu().performIdentifierAction(R.id.forward, 0));
        assertEquals("http://music.example/media/tone.wav", web.getUrl());

        menu().performIdentifierAction(R.id.userAgent, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The user-agent action opens a popup whose ListView lists the agents as menu items.
        ListView choices = Host.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        // getTitle returns a CharSequence, so the title is compared with contentEquals to find
        // "Desktop".
        for (int i = 0; i < choices.getCount(); i++)
            if ("Desktop".contentEquals(((android.view.MenuItem) choices.getItemAtPosition(i)).getTitle()))
                choices.performItemClick(null, i, i);
        assertEquals("StandIn-Desktop/1.0 (X11; Linux x86_64)", web.getSettings().getUserAgentString());
        // The reload is delayed; letting 500 ms of looper time pass runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("the page reloaded", "http://music.example/media/tone.wav", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * The toolbar's menu, which holds the forward and user-agent actions.
     */
    private android.view.Menu menu() {
        return ((Toolbar) controller.get().findViewById(R.id.mainToolbar)).getMenu();
    }
}
