/*
 * Opens the all-sites page and the categories list of the online sources, and checks filtering,
 * opening and favourites through the launch, await, page, awaitPage and url helpers of MainScreen.
 * Favouriting is a long click that toggles. On the all-sites grid it adds the site to the
 * favourites category and to the Favorities preference, and on the favourites grid it removes it
 * from both.
 */
package com.telleto.vivid.views;

import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.SearchView;

import com.telleto.vivid.R;
import com.telleto.vivid.VividApp;
import com.telleto.vivid.activities.MainActivity;
import com.telleto.vivid.browse.MediaSite;
import com.telleto.vivid.host.HostContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The online categories and their sites. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class OnlineSourcesViewTest extends MainScreen {

    /**
     * Each adapter item must be a MediaSite, or the cast throws; the titles come back in adapter
     * order.
     */
    static List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            titles.add(((MediaSite) adapter.getItem(i)).getTitle());
        return titles;
    }

    @Test
    public void sitesAreFilteredOpenedAndMadeFavourites() throws Exception {
        MainActivity main = launch();
        VividApp app = (VividApp) main.getApplication();
        // Waits up to 30 s for the feed's sites to load.
        await("the feed's sites", app::isSitesLoaded, 30000);
        // The servers page: all sites. Without a renderer that plays HLS only the free ones are offered.
        assertTrue(shadowOf(main).clickMenuItem(R.id.collage));
        OnlineSourcesView all = (OnlineSourcesView) page(main);
        assertEquals("All sites", all.getTitle());
        ViewManager manager = all.getViewManager();
        GridView grid = all.findViewById(R.id.gridView);
        assertEquals(List.of("Sample Radio"), titles(grid));
        SearchView filter = all.findViewById(R.id.searchView);
        // The filter ignores case: "talk" matches nothing, while "RADIO" matches Sample Radio.
        filter.setQuery("talk", false);
        assertEquals(List.of(), titles(grid));
        filter.setQuery("RADIO", false);
        assertEquals(List.of("Sample Radio"), titles(grid));

        MediaSite radio = (MediaSite) grid.getAdapter().getItem(0);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        assertTrue(app.getFavoritesCategory().getContainers().contains(radio));
        // With one favourite, the Favorities preference is just its title.
        assertEquals("Sample Radio", app.getPref("Favorities"));
        assertEquals(main.getString(R.string.toast_favorite_added), ShadowToast.getTextOfLatestToast());
        grid.performItemClick(null, 0, 0);
        awaitPage(main, "http://radio.example/");

        // The categories list (MainView pushes it while ViewManagerImpl.isEnabled()): the favourites first.
        OnlineContentView categories = new OnlineContentView(main);
        // The categories list is put on the screen directly rather than through MainView.
        manager.setView(categories);
        await("the categories", () -> categories.getAdapter() != null, 5000);
        assertEquals(app.getCategories().size(), categories.getAdapter().getCount());
        // Row 0 is the favourites category.
        categories.performItemClick(null, 0, 0);
        OnlineSourcesView favourites = (OnlineSourcesView) page(main);
        assertEquals(app.getFavoritesCategory().getTitle(), favourites.getTitle());
        GridView favouriteGrid = favourites.findViewById(R.id.gridView);
        assertEquals(List.of("Sample Radio"), titles(favouriteGrid));
        favouriteGrid.getOnItemLongClickListener().onItemLongClick(favouriteGrid, null, 0, 0);
        assertEquals(List.of(), titles(favouriteGrid));
        assertTrue(app.getFavoritesCategory().getContainers().isEmpty());
        // With no favourites left, the preference is the empty string.
        assertEquals("", app.getPref("Favorities"));
    }
}
