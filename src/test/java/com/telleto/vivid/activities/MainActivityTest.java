/*
 * Robolectric tests of MainActivity through helpers inherited from MainScreen, which launch or
 * start the activity, start a TV, wait on conditions and read the shown page. Each test follows a
 * user's path: the drawers and feed after launch, the drawer switches and their effect on the
 * browser's request blocking, saving and reopening the last site, the rate dialog's two outcomes,
 * the menu's help and exit, and the update prompt. The static helpers act as a user would, tapping
 * drawer items and dialog buttons, then idling the main looper so posted work runs before anything
 * is asserted.
 */
package com.telleto.vivid.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.CompoundButton;

import com.mikepenz.materialdrawer.model.SwitchDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.telleto.vivid.R;
import com.telleto.vivid.VividApp;
import com.telleto.vivid.browse.Category;
import com.telleto.vivid.devices.DeviceManagerImpl;
import com.telleto.vivid.host.Host;
import com.telleto.vivid.host.HostContext;
import com.telleto.vivid.views.BrowserView;
import com.telleto.vivid.views.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen as the launcher starts it: drawers, feed, landing page, and the drawer's and menu's settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class MainActivityTest extends MainScreen {

    /**
     * Prefix of the pages the feed points to; landing.html and help.html are appended to it.
     */
    static final String FEED = "http://www.mediafeeds.example/";

    @Test
    public void launchShowsBothDrawersLoadsTheFeedAndOpensTheLandingPage() throws Exception {
        startTv();
        MainActivity main = launch();
        VividApp app = (VividApp) main.getApplication();
        List<String> titles = new ArrayList<>();
        for (Category category : app.getCategories())
            titles.add(category.getTitle());
        // The list is the failure message, so a miss shows which titles were there; containsAll
        // allows other categories too.
        assertTrue(titles.toString(), titles.containsAll(List.of("Videos", "Music", "Live")));
        // The licence stand-in refuses: the app runs unpaid, with the promotional category.
        assertFalse(app.getLicense().isValid());
        assertNotNull(app.getCategory("promotional"));

        List<IDrawerItem> items = main.navDrawer.getDrawerItems();
        for (IDrawerItem item : new IDrawerItem[] {main.onlineItem, main.homeItem, main.queueItem, main.recentItem,
                main.otherItem, main.deviceItem, main.rateItem})
            assertTrue(items.contains(item));
        // Four switches, and the tests rely on their order: ad blocking, premium, deep inspect,
        // then remember URI.
        assertEquals(4, switches(main).size());
        assertTrue(main.deviceDrawer.getDrawerItems().contains(main.deviceSectionHeader));
        assertNotNull(main.deviceDrawer.getFooter());
        // The device drawer is headed by the renderer found.
        await("the TV in the device drawer", () -> "Test TV".equals(String.valueOf(main.deviceSectionHeader.getName().getText())), 30000);
        // Both sliders are drawers of the one layout: the navigation drawer at the start, the device drawer at the end.
        DrawerLayout layout = main.navDrawer.getDrawerLayout();
        // Passing false turns the animation off, so the drawer is open as soon as the call
        // returns.
        layout.openDrawer(GravityCompat.END, false);
        assertTrue(main.deviceDrawer.isDrawerOpen());
        layout.closeDrawers();
        layout.openDrawer(GravityCompat.START, false);
        assertTrue(main.navDrawer.isDrawerOpen());
        // "Online" opens the feed's landing page again and the address bar for typing.
        main.navDrawer.setSelection(main.onlineItem, true);
        await("the landing page", () -> (FEED + "landing.html").equals(url(main)), 10000);
        assertTrue(main.searchItem.isActionViewExpanded());
    }

    /**
     * Keeps the drawer's order, which is what gives the switch indices their meaning in the tests.
     */
    static List<SwitchDrawerItem> switches(MainActivity main) {
        List<SwitchDrawerItem> switches = new ArrayList<>();
        for (IDrawerItem item : main.navDrawer.getDrawerItems())
            if (item instanceof SwitchDrawerItem)
                switches.add((SwitchDrawerItem) item);
        return switches;
    }

    /** Flips a drawer switch as a tap on it does. */
    static void flip(MainActivity main, SwitchDrawerItem item) {
        RecyclerView list = main.navDrawer.getRecyclerView();
        int position = main.navDrawer.getPosition(item);
        // The row must be scrolled into view and laid out, by idling the looper briefly, before
        // its view holder exists to be found. The click goes to the CompoundButton itself so the
        // switch's own listener runs.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Host.find(list.findViewHolderForAdapterPosition(position).itemView, CompoundButton.class).performClick();
        // Idling again lets any work the click posted finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the shown browser page blocks a request the page makes for that URL (answers it with nothing). */
    static boolean blocks(MainActivity main, String url) {
        WebView web = ((BrowserView) page(main)).getWebView();
        // Built as a sub-resource GET with no headers, like a script or image that a page loads.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request);
        return response != null && response.getData() == null;
    }

    @Test
    public void drawerSwitchesChangeTheSettings() throws Exception {
        MainActivity main = launch();
        VividApp app = (VividApp) main.getApplication();
        List<SwitchDrawerItem> switches = switches(main);
        // Ad blocking is on by default: the browser pages block the hosts of the hosts lists, and only those.
        assertTrue(switches.get(0).isChecked());
        // The hosts list loads asynchronously, so it is awaited before blocking is checked.
        await("the blocked hosts", () -> app.getBlockedHosts().containsAll(List.of("ads.example", "video-ads.example")), 10000);
        assertTrue(blocks(main, "http://ads.example/banner.js"));
        assertFalse(blocks(main, "http://radio.example/media/tone.wav"));
        flip(main, switches.get(0));
        assertFalse(app.getPrefBoolean("adBlocking"));
        assertFalse(blocks(main, "http://ads.example/banner.js"));
        flip(main, switches.get(0));
        assertTrue(app.getPrefBoolean("adBlocking"));
        // Polled rather than asserted at once, because after switching back on, blocking may
        // resume only once the hosts are ready again.
        await("the blocked hosts again", () -> blocks(main, "http://tracker.example/t.gif"), 10000);

        flip(main, switches.get(1));
        assertTrue(app.isPremium());
        flip(main, switches.get(2));
        assertTrue(app.isDeepInspect());
        flip(main, switches.get(3));
        assertTrue(app.getPrefBoolean("rememberURI"));
    }

    @Test
    public void rememberedSiteOpensAtLaunchAndTheLastSiteIsSavedOnStop() throws Exception {
        VividApp app = (VividApp) RuntimeEnvironment.getApplication();
        // The preferences are written before start so the launch reads them; lastURl is the key
        // spelled exactly as the app uses it.
        app.savePrefBoolean("rememberURI", true);
        app.savePrefString("lastURl", "http://radio.example/");
        MainActivity main = start();
        awaitPage(main, "http://radio.example/");
        main.loadUrl("http://music.example/");
        awaitPage(main, "http://music.example/");
        controller.pause().stop();
        // Checked after pause and stop, so the saved URL must be the later page and not the
        // remembered one read at launch.
        assertEquals("http://music.example/", app.getPref("lastURl"));
    }

    /** Taps the rate item in the drawer and a button of the dialog it shows. */
    static void rate(MainActivity main, int button) {
        // Clearing the record first makes getLatestAlertDialog return the rate dialog rather than
        // one shown earlier.
        ShadowAlertDialog.reset();
        main.navDrawer.setSelection(main.rateItem, true);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Either button must close the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rateDialogOpensTheStoreListingOrMailsFeedbackOnTheTv() throws Exception {
        // Registering an activity with a mailto SENDTO filter gives the feedback intent an app
        // that can handle it.
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
        startTv();
        MainActivity main = launch();
        // The active renderer is awaited because its name goes into the mail body checked below.
        await("the TV active", () -> DeviceManagerImpl.peekInstance().getActiveRenderer() != null, 30000);

        rate(main, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The positive button leads to this package's store page; the negative one, below, leads
        // to a SENDTO mail.
        assertEquals("market://details?id=com.telleto.vivid", store.getDataString());

        rate(main, AlertDialog.BUTTON_NEGATIVE);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        String tvName = DeviceManagerImpl.peekInstance().getActiveRenderer().getDisplayString();
        // The body is the failure message; it must name the active TV and the app version.
        assertTrue(body, body.contains("Device: " + tvName) && body.contains("Version: 1.0"));
    }

    @Test
    public void helpOpensTheFeedsHelpPageAndExitEnds() throws Exception {
        MainActivity main = launch();
        // clickMenuItem returns whether the menu handled the item.
        assertTrue(shadowOf(main).clickMenuItem(R.id.help));
        awaitPage(main, FEED + "help.html");
        shadowOf(main).clickMenuItem(R.id.exit);
        assertTrue(main.isFinishing());
        // Exiting also records RATED as 1 in the AVTPrefs preferences.
        assertEquals(1, main.getSharedPreferences("AVTPrefs", 0).getInt("RATED", 0));
    }

    /** The update dialog, if the start showed one (other dialogs, such as the licence's upgrade message, may show too). */
    static AlertDialog updateDialog(MainActivity main) {
        // Scans every dialog shown so far and returns the first alert whose message is the update
        // string, or null when none matches.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && main.getString(R.string.message_update).equals(
                    String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
                return (AlertDialog) dialog;
        return null;
    }

    @Test
    public void updateCheckOffersTheFeedsNewerVersion() throws Exception {
        // The feed's LatestVersion is 1; this install is older.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.telleto.vivid").versionCode = 0;
        MainActivity main = launch();
        AlertDialog dialog = updateDialog(main);
        // The positive button must lead to the store listing of this package.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.telleto.vivid", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void updateCheckIsQuietWhenTheVersionIsCurrent() throws Exception {
        // With the package's version code unchanged, launch shows no update dialog.
        assertNull(updateDialog(launch()));
    }
}
