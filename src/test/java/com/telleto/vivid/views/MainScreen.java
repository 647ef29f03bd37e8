/*
 * Base class for the main-screen tests: starts MainActivity with the launcher intent and can wait
 * until the landing page is open at LANDING. Its await wraps Host.await so that each poll advances
 * the main looper by 50 ms, which lets delayed messages run. page reads the ViewPage tagged on the
 * current child of the ViewFlipper; url and awaitPage build on it. tearDown closes everything
 * after each test.
 */
package com.telleto.vivid.views;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import com.telleto.vivid.R;
import com.telleto.vivid.activities.MainActivity;
import com.telleto.vivid.host.Host;

import org.junit.After;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The main screen as the launcher starts it, and the page its view manager shows. */
public abstract class MainScreen extends AppWithTv {
    /**
     * A prefix: awaitPage matches with startsWith, so whatever follows v= is not checked.
     */
    public static final String LANDING = "http://www.mediafeeds.example/landing.html?app=com.telleto.vivid&v=";

    @After
    public void tearDown() {
        close();
    }

    /** Starts MainActivity as the launcher does. */
    protected MainActivity start() throws Exception {
        return launch(LAUNCHER);
    }

    /** Starts MainActivity and waits for the end of the start: the landing page open. */
    protected MainActivity launch() throws Exception {
        MainActivity main = start();
        awaitPage(main, LANDING);
        return main;
    }

    /** As Host.await, but lets the main looper's clock run too (delayed messages such as a page's load). */
    public static void await(String what, BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        Host.await(what, () -> {
            // Advancing the clock on every poll lets delayed messages fire while the condition is
            // being awaited.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        }, timeoutMillis);
    }

    /** The page the view manager shows. */
    public static ViewPage page(MainActivity main) {
        // The flipper is the first child of contentParent, and each page's root view carries its
        // ViewPage under R.id.viewTag.
        ViewFlipper pages = (ViewFlipper) ((ViewGroup) main.findViewById(R.id.contentParent)).getChildAt(0);
        // Null when the flipper shows no page.
        return pages.getCurrentView() == null ? null : (ViewPage) pages.getCurrentView().getTag(R.id.viewTag);
    }

    /** The URL that the shown page loaded, if it is a browser page. */
    public static String url(MainActivity main) {
        ViewPage page = page(main);
        WebView web = page instanceof BrowserView ? ((BrowserView) page).getWebView() : null;
        // Null for a page that is not a browser page, or before its WebView has a URL.
        return web == null ? null : web.getUrl();
    }

    /** Waits until the shown page is a browser page at a URL that starts with the given one. */
    public static void awaitPage(MainActivity main, String prefix) throws InterruptedException {
        await("a browser page at " + prefix, () -> url(main) != null && url(main).startsWith(prefix), 30000);
    }
}
