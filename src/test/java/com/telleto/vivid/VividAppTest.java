/*
 * Robolectric tests of VividApp's start-up load of the site feed: the configuration values and
 * categories it yields, category titles in the device language, and favourites that outlive a
 * restart. load points the app at the feed server that Host starts and waits until the queued
 * runWhenReady callbacks have run and the sites are loaded. restart builds a fresh VividApp on the
 * same base context, so anything the app stored there is read back as it would be after a real
 * restart. tearDown shuts Host down after each test.
 */
package com.telleto.vivid;

import android.content.Context;
import android.content.ContextWrapper;

import com.telleto.vivid.browse.Category;
import com.telleto.vivid.browse.MediaSite;
import com.telleto.vivid.host.Host;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.support.model.container.Container;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VividAppTest {
    /** The feed URL that MainActivity sets. */
    static final String FEED = "http://www.mediafeeds.example/static/mediasites.xml";

    @After
    public void tearDown() {
        Host.shutdown();
    }

    /** Loads the feed as the app does on start and waits for the sites; a new app each time is a restart. */
    static VividApp load(VividApp app) throws Exception {
        Host.startFeedServer();
        AtomicInteger ran = new AtomicInteger();
        app.setFeedUrl(FEED);
        // Queuing two callbacks and waiting for a count of 2 checks that every queued callback
        // runs, not only the first.
        app.runWhenReady(ran::incrementAndGet);
        app.runWhenReady(ran::incrementAndGet);
        Host.await("the feed", () -> ran.get() == 2 && app.isSitesLoaded(), 20000);
        return app;
    }

    static VividApp restart() {
        VividApp app = new VividApp();
        // attachBaseContext is protected on ContextWrapper, so it is called by reflection to give
        // the new app the running application's base context.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, app, "attachBaseContext",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        return app;
    }

    static List<String> titles(Container container) {
        List<String> titles = new ArrayList<>();
        // Only child containers are listed, in their stored order; items are left out.
        for (Container child : container.getContainers())
            titles.add(child.getTitle());
        return titles;
    }

    @Test
    public void feedSetsTheConfigAndBuildsCategoriesWithTheirSites() throws Exception {
        // a first load that throws midway (an empty version, after the default categories) is done again from the start
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", exchange -> {
            byte[] feed = "<MediaFeed><LatestVersion></LatestVersion></MediaFeed>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        broken.start();
        VividApp first = (VividApp) RuntimeEnvironment.getApplication();
        first.setFeedUrl("http://127.0.0.1:" + broken.getAddress().getPort() + "/static/mediasites.xml");
        first.runWhenReady(() -> { });
        // Waits only for loading to end, then stops the server at once and loads the same app
        // object from the real feed, so the checks below see a full second run.
        Host.await("the failed load", () -> !first.loading, 10000);
        broken.stop(0);
        VividApp app = load(first);
        assertEquals(1, app.getLatestVersion());
        assertEquals("http://www.mediafeeds.example/landing.html", app.getLandingPageUrl());
        assertArrayEquals(new String[] {"en", "de", "fr"}, app.getRokuLocales());
        assertArrayEquals(new String[] {"Stand-in Renderer", "Sample TV"}, app.getProxyDevices());
        assertEquals("StandIn-Mobile/1.0 (Linux; Mobile)", app.getUserAgent("Mobile"));
        assertEquals(5, app.getTrialLimit());
        assertEquals(300, app.getDurationLimit());
        assertTrue(app.getVideoScript().startsWith("javascript:{"));
        List<String> ids = new ArrayList<>();
        for (Category category : app.getCategories())
            ids.add(category.getId());
        // The list is compared with equals, so the order of the category ids matters as well as
        // their set.
        assertEquals(Arrays.asList("my", "all", "new", "promotional", "video", "music", "live"), ids);
        assertEquals(5, app.getCategory("all").getContainers().size());
        assertEquals(Arrays.asList("Sample Videos"), titles(app.getCategory("new")));
        assertEquals(Arrays.asList("Sample Radio"), titles(app.getCategory("promotional")));
        assertEquals(Arrays.asList("Sample Radio", "Music Library"), titles(app.getCategory("music")));
        // A stream URL is resolved to the site named Live Streams.
        assertEquals("Live Streams", app.resolveMediaSite("http://live.example/hls/master.m3u8").getName());
    }

    @Test
    @Config(qualifiers = "de")
    public void categoryTitlesFollowTheDeviceLanguage() throws Exception {
        VividApp app = load((VividApp) RuntimeEnvironment.getApplication());
        assertEquals("Musik", app.getCategory("music").getTitle());
        assertEquals("Live", app.getCategory("live").getTitle());
    }

    @Test
    public void favouritesAreKeptAcrossARestart() throws Exception {
        VividApp app = load((VividApp) RuntimeEnvironment.getApplication());
        List<MediaSite> sites = app.getMediaSites();
        app.addFavorite(sites.get(1));
        app.addFavorite(sites.get(3));
        // Site 1 is added twice, yet the restarted app lists it once and before site 3, so a
        // duplicate add leaves one entry in first-added order.
        app.addFavorite(sites.get(1));
        app = load(restart());
        assertEquals(Arrays.asList("Sample Radio", "Music Library"), titles(app.getFavoritesCategory()));
        // Removing entry 0, Sample Radio, must also persist: after the next restart only Music
        // Library is left.
        app.removeFavorite(app.getFavoritesCategory().getContainers().get(0));
        app = load(restart());
        assertEquals(Arrays.asList("Music Library"), titles(app.getFavoritesCategory()));
    }
}
