/*
 * Browses a DLNA media server running on this machine through the app. The home page lists the
 * servers, a tap opens a ContainerView, and folders load in pages as their lists scroll. openNas
 * starts the server, launches MainActivity through AppWithTv, switches the drawer to its home item
 * and waits until the server is fully described before tapping it. search drives the search
 * provider's suggestions adapter directly and opens the first category. tearDown stops the server,
 * then closes the app.
 */
package com.telleto.vivid.views;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CursorAdapter;

import com.mikepenz.materialdrawer.Drawer;
import com.telleto.vivid.MediaItem;
import com.telleto.vivid.activities.MainActivity;
import com.telleto.vivid.activities.MediaPlayerActivity;
import com.telleto.vivid.host.Host;
import com.telleto.vivid.host.HostContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.model.DIDLObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.dlna.DlnaMediaServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Browsing another DLNA media server from the home page, folder by folder and page by page, and searching it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class LocalMediaViewTest {
    /**
     * Composition, not inheritance: the test owns one AppWithTv and closes it in tearDown.
     */
    private final AppWithTv app = new AppWithTv();
    /**
     * Created in each test before openNas, which starts it.
     */
    private DlnaMediaServer nas;
    private MainActivity activity;
    private ViewManager views;

    @After
    public void tearDown() {
        if (nas != null)
            nas.stop();
        app.close();
    }

    private static ViewPage home(MainActivity activity, ViewManager views) throws Exception {
        // Selecting the home item with true fires the drawer's listener, which switches the view
        // manager to the server list.
        AppWithTv.<Drawer>field(activity, "navDrawer").setSelection(AppWithTv.field(activity, "homeItem"), true);
        return views.getCurrentView();
    }

    /** Types the query and picks the first category offered (audio), as in the search bar. */
    private static MediaView search(ViewPage page, ViewManager views, String query) {
        CursorAdapter categories = page.getSearchProvider().getSuggestionsAdapter();
        // Runs the query synchronously and installs its cursor, so suggestion 0 exists before it
        // is opened.
        categories.changeCursor(categories.runQueryOnBackgroundThread(query));
        page.getSearchProvider().openSuggestion(0, query);
        return (MediaView) views.getCurrentView();
    }

    private static int position(LocalMediaView servers, String name) {
        // The adapter is null before any server is found; the loop then runs no times and -1 is
        // returned.
        for (int i = 0; servers.getAdapter() != null && i < servers.getAdapter().getCount(); i++) {
            Device device = (Device) servers.getAdapter().getItem(i);
            // once described: a server found is listed before its services' actions are read
            Service directory = device.findService(new UDAServiceType("ContentDirectory"));
            // Details, a ContentDirectory service and that service's actions must all be present;
            // a server tapped before then has nothing to browse.
            if (device.getDetails() != null && name.equals(device.getDetails().getFriendlyName())
                    && directory != null && directory.hasActions())
                return i;
        }
        return -1;
    }

    /** Starts the NAS, then opens it from the home page's list of servers (the app's own media server is listed too). */
    private ContainerView openNas() throws Exception {
        nas.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = app.launch(AppWithTv.LAUNCHER);
        views = AppWithTv.field(activity, "viewManager");
        Host.await("the landing page", () -> views.getCurrentView() instanceof BrowserView, 30000);
        LocalMediaView servers = (LocalMediaView) home(activity, views);
        // A one-element array lets the lambda keep the position it found.
        int[] nasAt = {-1};
        Host.await("the media server listed", () -> (nasAt[0] = position(servers, "Test NAS")) >= 0, 30000);
        servers.performItemClick(null, nasAt[0], nasAt[0]);
        return (ContainerView) views.getCurrentView();
    }

    private static List<String> titles(List<? extends DIDLObject> objects) {
        List<String> titles = new ArrayList<>();
        for (DIDLObject object : objects)
            titles.add(object.getTitle());
        return titles;
    }

    @Test
    public void theHomePageListsAMediaServerThatIsBrowsedPageByPageAndSearched() throws Exception {
        nas = new DlnaMediaServer(Host.localAddress(), "Test NAS");
        String music = nas.addFolder("0", "Music");
        nas.addFolder("0", "Videos");
        // 60 tracks are more than the first page of 50, so a second page of 10 is needed.
        for (int i = 1; i <= 60; i++)
            nas.addItem(music, String.format("Track %02d", i), "http://radio.example/media/tone.wav", "audio/wav");
        ContainerView root = openNas();
        // The root's folders arrive asynchronously.
        Host.await("its folders", () -> root.getContainer().getContainers().size() == 2, 20000);
        assertEquals(Arrays.asList("Music", "Videos"), titles(root.getContainer().getContainers()));

        root.directoryList.performItemClick(null, 1, 1); // Music (row 0 is the heading)
        ContainerView folder = (ContainerView) views.getCurrentView();
        // The first page holds 50 items, while the total count already reports all 60.
        Host.await("the first page", () -> folder.getContainer().getItems().size() == 50, 20000);
        assertEquals(60, folder.getTotalItemCount());
        // scrolling near the end of the list asks for the next page
        AbsListView list = (AbsListView) folder.itemList.contentLayout.getChildAt(folder.itemList.contentLayout.getChildCount() - 1);
        // Selecting row 45 of 50 is near the end, which asks for the next page.
        list.setSelection(45);
        Host.await("the second page", () -> folder.getContainer().getItems().size() == 60, 20000);
        assertEquals(60, folder.itemList.adapter.getCount());

        // a search in the folder, in the category picked among the suggestions, shows what it finds there
        MediaView found = search(folder, views, "track 5");
        Host.await("the hits in the folder", () -> found.container.getItems().size() == 10, 20000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, found.adapter.getCount());
        assertEquals("Track 50", ((MediaItem) found.adapter.getItem(0)).getContent().getTitle());
        // The search leaves the folder's own items unchanged.
        assertEquals(60, folder.getContainer().getItems().size());

        // back on the list of servers, a search asks each server
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals(root, views.getCurrentView());
        activity.onBackPressed();
        // From the server list every server is asked; "track 6" matches only Track 60.
        MediaView results = search(views.getCurrentView(), views, "track 6");
        Host.await("the hits", () -> results.container.getItems().size() == 1, 20000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.adapter.getCount());
        assertEquals("Track 60", ((MediaItem) results.adapter.getItem(0)).getContent().getTitle());

        // with a listed server gone off, a search still ends once every server has answered or failed
        activity.onBackPressed();
        // The server stops while it is still listed, so its part of the search fails.
        nas.stop();
        search(views.getCurrentView(), views, "track 6");
        View loading = AppWithTv.field(views, "loadingView");
        // Loading shows as soon as the search starts and hides only once every server has answered
        // or failed.
        assertEquals(View.VISIBLE, loading.getVisibility());
        Host.await("the search's end", () -> loading.getVisibility() == View.GONE, 20000);
    }

    @Test
    public void aFolderOfFoldersShowsTheItemsOfItsNextPageAndPlaysThemWhenOpenedAgain() throws Exception {
        nas = new DlnaMediaServer(Host.localAddress(), "Test NAS");
        String albums = nas.addFolder("0", "Albums");
        // 50 subfolders fill the first page, so the two items come only on the next page.
        for (int i = 1; i <= 50; i++)
            nas.addFolder(albums, String.format("Album %02d", i));
        nas.addItem(albums, "Intro", "http://radio.example/media/tone.wav", "audio/wav");
        nas.addItem(albums, "Outro", "http://radio.example/media/tone.wav", "audio/wav");
        ContainerView root = openNas();
        Host.await("its folder", () -> root.getContainer().getContainers().size() == 1, 20000);
        // a folder keeps the creator that the server gives it
        assertEquals("Test NAS", root.getContainer().getContainers().get(0).getCreator());

        root.directoryList.performItemClick(null, 1, 1);
        ContainerView folder = (ContainerView) views.getCurrentView();
        Host.await("the first page, of folders", () -> folder.getContainer().getContainers().size() == 50, 20000);
        // Scrolling the folder list near its end asks for the next page, the one with the items.
        folder.directoryList.setSelection(45);
        Host.await("the next page, of items", () -> folder.getContainer().getItems().size() > 0, 20000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, folder.itemList.getVisibility());
        // The two items, Intro and Outro.
        assertEquals(2, folder.itemList.adapter.getCount());

        // opened again, the folder shows what it holds at once, and a tap on an item plays it
        activity.onBackPressed();
        // Reopened, the folder shows its items at once, so row 0 can be tapped without waiting.
        root.directoryList.performItemClick(null, 1, 1);
        ContainerView again = (ContainerView) views.getCurrentView();
        // As in the first test, the item list is the last child of the content layout.
        AbsListView items = (AbsListView) again.itemList.contentLayout.getChildAt(again.itemList.contentLayout.getChildCount() - 1);
        items.performItemClick(null, 0, 0);
        // Tapping an item starts MediaPlayerActivity.
        assertEquals(MediaPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
