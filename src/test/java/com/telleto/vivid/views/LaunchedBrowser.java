package com.telleto.vivid.views;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ViewFlipper;

import com.telleto.vivid.PlayToView;
import com.telleto.vivid.R;
import com.telleto.vivid.VividApp;
import com.telleto.vivid.activities.MainActivity;
import com.telleto.vivid.browse.MediaSite;
import com.telleto.vivid.devices.DeviceManagerImpl;
import com.telleto.vivid.host.Host;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.dlna.DlnaRenderer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app launched as the launcher starts it, with the browser pages it opens for the feed's sites.
 * Robolectric's WebView runs no JavaScript: tests call the "playto" interface object as the feed's
 * page scripts would, and drive the WebViewClient that the page installs as a loading page would.
 */
abstract class LaunchedBrowser {
    static final String TONE = "http://radio.example/media/tone.wav", CHIME = "http://radio.example/media/chime.wav";
    ActivityController<MainActivity> controller;
    DlnaRenderer tv;

    @After
    public void tearDown() {
        if (controller != null)
            controller.close();
        if (tv != null)
            tv.stop();
        Host.shutdown();
    }

    VividApp launch() throws Exception {
        Host.connectWifi();
        Host.startFeedServer();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        Host.await("the landing page", () -> page() instanceof BrowserView, 30000);
        return (VividApp) controller.get().getApplication();
    }

    PlayToView launchWithTv() throws Exception {
        tv = new DlnaRenderer(Host.localAddress(), "Test TV");
        tv.start();
        launch();
        PlayToView player = DeviceManagerImpl.peekInstance().getRendererController();
        Host.await("the TV active", () -> player.getAVTransportService() != null, 30000);
        return player;
    }

    /** The page the view manager shows. */
    ViewPage page() {
        ViewFlipper flipper = flipper(controller.get().findViewById(android.R.id.content));
        return flipper == null || flipper.getCurrentView() == null ? null : (ViewPage) flipper.getCurrentView().getTag(R.id.viewTag);
    }

    static ViewFlipper flipper(View view) {
        if (view instanceof ViewFlipper)
            return (ViewFlipper) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewFlipper found = flipper(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** Opens the feed's site as the site list does, and lets its page load. */
    BrowserView open(String name) throws Exception {
        VividApp app = (VividApp) controller.get().getApplication();
        MediaSite site = app.getMediaSites().stream().filter(s -> name.equals(s.getName())).findFirst().get();
        ViewPage before = page();
        OnlineSourcesView.openSite(((BrowserView) before).getViewManager(), site, controller.get());
        BrowserView page = (BrowserView) page();
        assertTrue(page != before);
        load(page, site.getPath());
        return page;
    }

    /** What the WebView does with a URL the page loads: starts and finishes it. */
    static void load(BrowserView page, String url) throws Exception {
        WebView web = page.getWebView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Host.await(url + " loaded", () -> url.equals(web.getUrl()), 10000);
        client(page).onPageStarted(web, url, null);
        client(page).onPageFinished(web, url);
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
        Host.await(url + " offered", () -> page.toolbarView.getVisibility() == View.VISIBLE && url.equals(page.sendButton.getTag())
                && url.equals(page.queueButton.getTag()), 20000);
    }

    /** The message that the action shows: in a new dialog, or as a toast while another dialog is open. */
    static String messageOf(Runnable action) {
        int toasts = ShadowToast.shownToastCount();
        android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (ShadowToast.shownToastCount() > toasts)
            return ShadowToast.getTextOfLatestToast();
        return dialog != before ? shadowOf(dialog).getMessage().toString() : null;
    }
}
