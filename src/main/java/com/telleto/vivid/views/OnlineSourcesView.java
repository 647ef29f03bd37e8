/*
 * Shows the media sites of one category in a grid with a search box that narrows them. searchSites
 * asks the category for the sites matching a query and the renderer's HLS support, stores the
 * result in sites and wraps it in a new adapter; both the search box and setViewManager install
 * that adapter. Clicks and long presses index into sites, so sites has to stay the list behind the
 * current adapter. A click opens the site in a browser page, and a long press adds it to the
 * favorites, or removes it when this category is the favorites.
 */
package com.telleto.vivid.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;

import com.telleto.vivid.PlayToView;
import com.telleto.vivid.R;
import com.telleto.vivid.VividApp;
import com.telleto.vivid.adapters.SiteAdapter;
import com.telleto.vivid.browse.Category;
import com.telleto.vivid.browse.MediaSite;
import com.telleto.vivid.devices.DeviceManagerImpl;

import java.lang.reflect.Field;
import java.util.List;

public class OnlineSourcesView extends FrameLayout implements ViewPage {

    private ViewManager viewManager;
    /**
     * Last result of searchSites, read by position in the click handlers.
     */
    List<MediaSite> sites;
    int columnWidth = 170;
    protected GridView gridView = null;
    Category source;

    /**
     * Builds the site grid and its search box for the given category
     */
    @SuppressWarnings("deprecation")
    public OnlineSourcesView(Context context, Category category) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.online_sources_view, this, false);
        super.addView(view);
        gridView = (GridView) view.findViewById(R.id.gridView);
        source = category;
        SearchView searchView = (SearchView) view.findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each text change replaces the adapter and sites together, keeping positions in
                // step.
                SiteAdapter adapter = searchSites(newText);
                gridView.setAdapter(adapter);
                return false;
            }
        });
        // Finds the platform search text view by its resource name and makes its text white, then
        // sets the TextView's private cursor drawable field to 0 by reflection; if either lookup
        // fails, the exception is ignored and the defaults stay.
        try {
            // Set query text color programmatically
            int searchTextViewId = searchView.getContext().getResources()
                    .getIdentifier("android:id/search_src_text", null, null);
            TextView searchTextView = (TextView) searchView.findViewById(searchTextViewId);
            searchTextView.setTextColor(Color.WHITE);
            // Set cursor color programmatically
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            field.set(searchTextView, 0);
        } catch (Exception e) {

        }
    }

    /**
     * Static, so a site can be opened into any view manager; the new BrowserView becomes the
     * current page through setView.
     */
    public static void openSite(ViewManager viewManager, MediaSite site, Context context) {
        BrowserView browserView = new BrowserView(context);
        browserView.setMediaSite(site);
        viewManager.setView(browserView);
    }

    /**
     * Search for items in a specific category
     */
    protected SiteAdapter searchSites(String query) {
        PlayToView rc = DeviceManagerImpl.peekInstance().getRendererController();
        // Called with a null query on each show and after a favorite is removed.
        sites = source.findContainers(query, rc.supportsHls());
        return new SiteAdapter(getContext(), R.layout.site_item_view, sites);
    }

    @Override
    public boolean canGoBack() {
        return false;
    }

    @Override
    public boolean canGoForward() {
        return false;
    }

    @Override
    public View getActionView() {
        return null;
    }

    @Override
    public View getContentView() {
        return this;
    }

    public int getIconResId() {
        return R.drawable.online;
    }

    @Override
    public SearchProvider getSearchProvider() {
        return null;
    }

    public String getTitle() {
        return source.getTitle();
    }

    public ViewManager getViewManager() {
        return viewManager;
    }

    @Override
    public boolean goBack() {
        return false;
    }

    @Override
    public boolean goForward() {
        return false;
    }

    @Override
    public void setViewManager(final ViewManager viewManager) {
        this.viewManager = viewManager;
        // Null means the page is leaving the screen, and nothing is wired then.
        if (viewManager == null) {
            return;
        }
        final VividApp app = (VividApp) this.getContext().getApplicationContext();
        // Each time the page is shown, the grid is reset to the null-query result and the handlers
        // are replaced.
        SiteAdapter adapter = searchSites(null);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                if (sites == null || sites.size() <= 0) {
                    return;
                }
                MediaSite site = sites.get(position);
                openSite(viewManager, site, getContext());
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View view, int pos, long id) {
                // Uses sites without the empty check the click handler makes.
                MediaSite site = sites.get(pos);
                // in the favorites a long press removes the site
                if (source == app.getFavoritesCategory()) {
                    // The category is compared by identity with the app's favorites; after the
                    // removal the grid is reloaded so sites matches the shortened list.
                    app.removeFavorite(site);
                    SiteAdapter favoritesAdapter = searchSites(null);
                    gridView.setAdapter(favoritesAdapter);
                } else { // add as a favorite
                    app.addFavorite(site);
                    viewManager.showToastResource(R.string.toast_favorite_added);
                }
                // Both branches vibrate for 200 ms and return true, which consumes the long press
                // so no click follows.
                Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(200);
                return true;
            }
        });
        // A category with no containers shows its description as the title.
        if (source.getContainers().size() == 0) {
            viewManager.setTitle(source.getDescription());
        }
    }
}
