/*
 * Base class for the browser tests. It launches the app as the launcher does, waits for the
 * landing BrowserView, and opens feed sites through OnlineSourcesView.openSite as the site list
 * would. Because the WebView runs no script, load replays the start and finish callbacks itself,
 * and playto returns the interface object that tests call directly. An offer shows as the
 * toolbar's send and queue buttons tagged with the URL, and a message as a dialog or a toast;
 * awaitOffered and messageOf read these back. tearDown closes the app, the renderer and Host after
 * each test.
 */
package com.telleto.vivid.views;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telleto.vivid.PlayToView;
import com.telleto.vivid.VividApp;
import com.telleto.vivid.browse.MediaSite;
import com.telleto.vivid.host.Host;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;


import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app launched as the launcher starts it, with the browser pages it opens for the feed's sites.
 * Robolectric's WebView runs no JavaScript: tests call the "playto" interface object as the feed's
 * page scripts would, and drive the WebViewClient that the page installs as a loading page would.
 */
abstract class LaunchedBrowser extends AppWithTv {
    /**
     * Media URLs on the feed's radio host, used across the tests.
     */
    static final String TONE = "http://radio.example/media/tone.wav", CHIME = "http://radio.example/media/chime.wav";

    @After
    public void tearDown() {
        close();
    }

    VividApp launch() throws Exception {
        launch(LAUNCHER);
        // launch waits only for the queue; the first page is shown later, so this waits for it
        // too.
        Host.await("the landing page", () -> page() instanceof BrowserView, 30000);
        return (VividApp) controller.get().getApplication();
    }

    /**
     * startTv must come before launch, so that launch also waits for the renderer.
     */
    PlayToView launchWithTv() throws Exception {
        startTv();
        launch();
        return renderer();
    }

    /** The page the view manager shows. */
    ViewPage page() {
        return MainScreen.page(controller.get());
    }

    /** Opens the feed's site as the site list does, and lets its page load. */
    BrowserView open(String name) throws Exception {
        VividApp app = (VividApp) controller.get().getApplication();
        // get() throws NoSuchElementException if the feed has no site of that name.
        MediaSite site = app.getMediaSites().stream().filter(s -> name.equals(s.getName())).findFirst().get();
        ViewPage before = page();
        // The current page must be a BrowserView to reach its view manager; the landing page is
        // one.
        OnlineSourcesView.openSite(((BrowserView) before).getViewManager(), site, controller.get());
        BrowserView page = (BrowserView) page();
        // openSite must push a new page; getting the same page back means nothing opened.
        assertTrue(page != before);
        load(page, site.getPath());
        return page;
    }

    /** What the WebView does with a URL the page loads: starts and finishes it. */
    static void load(BrowserView page, String url) throws Exception {
        WebView web = page.getWebView();
        // Waits until the WebView was asked for the URL, advancing the looper's clock as it polls.
        MainScreen.await(url + " loaded", () -> url.equals(web.getUrl()), 10000);
        client(page).onPageStarted(web, url, null);
        client(page).onPageFinished(web, url);
        // 600 ms of looper time lets delayed work the page posts on load run before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    static WebViewClient client(BrowserView page) {
        return shadowOf(page.getWebView()).getWebViewClient();
    }

    /** The object the page script calls as "playto". */
    static BrowserView playto(BrowserView page) {
        return (BrowserView) shadowOf(page.getWebView()).getJavascriptInterface("playto");
    }

    static void awaitOffered(BrowserView page, String url) throws Exception {
        // Polls because the offer arrives asynchronously; all three conditions must hold at once.
        Host.await(url + " offered", () -> page.toolbarView.getVisibility() == View.VISIBLE && url.equals(page.sendButton.getTag())
                && url.equals(page.queueButton.getTag()), 20000);
    }

    /** The message that the action shows: in a new dialog, or as a toast while another dialog is open. */
    static String messageOf(Runnable action) {
        // The count and the dialog are noted first, so only a toast or a dialog the action brings
        // counts.
        int toasts = ShadowToast.shownToastCount();
        android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A new toast wins over a dialog; with neither, the result is null.
        if (ShadowToast.shownToastCount() > toasts)
            return ShadowToast.getTextOfLatestToast();
        return dialog != before ? shadowOf(dialog).getMessage().toString() : null;
    }
}
