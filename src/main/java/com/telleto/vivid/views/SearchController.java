/*
 * Backs the address bar's suggestion list and search. The adapter's background query calls
 * findSuggestions, which builds a SuggestionCursor of matching known sites followed by phrases
 * from the suggestion service, fetched with a blocking OkHttp call. Subclasses supply the
 * suggestion and search URLs and the parsing of the service's reply. openSuggestion reads the
 * picked row back from the adapter's current cursor, records its site (null for a phrase) and
 * hands the row's text to the callback, while search clears that record, so getSelectedSite
 * reflects whichever of the two ran last.
 */
package com.telleto.vivid.views;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.widget.CursorAdapter;

import com.telleto.vivid.VividApp;
import com.telleto.vivid.adapters.SearchAdapter;
import com.telleto.vivid.browse.MediaSite;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Web search for the address bar. While the user types, the known sites whose title holds the
 * text are suggested first, then the phrases a suggestion service returns for it; these are
 * fetched on the adapter's background thread. A picked site is kept as the selected site.
 */
@SuppressWarnings("deprecation")
public abstract class SearchController extends SearchProvider {
    private static final Logger logger = Logger.getLogger(SearchController.class.getName());
    private static final String[] COLUMNS = {"_id", "icon", "result", "class"};

    private final Activity activity;
    private final SearchAdapter adapter;
    private final OkHttpClient httpClient = new OkHttpClient();
    private MediaSite selectedSite;

    public SearchController(Activity activity) {
        this.activity = activity;
        adapter = new SearchAdapter(activity) {
            @Override
            public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
                // A null constraint is treated as empty text, which yields an empty cursor and no
                // network call.
                return findSuggestions(constraint == null ? "" : constraint.toString());
            }
        };
    }

    public abstract String getSuggestUrl(String query);

    protected abstract String[] parseSuggestions(String query, String incoming);

    public abstract String getSearchUrl(String query);

    /**
     * The site of the suggestion picked last, or null when the last search was typed.
     */
    public MediaSite getSelectedSite() {
        return selectedSite;
    }

    @Override
    public CursorAdapter getSuggestionsAdapter() {
        return adapter;
    }

    @Override
    public void search(String query) {
        selectedSite = null;
        super.search(query);
    }

    @Override
    public void openSuggestion(int position, String query) {
        SuggestionCursor cursor = (SuggestionCursor) adapter.getCursor();
        cursor.moveToPosition(position);
        // The row index doubles as the index into sites, since add gives each row an _id equal to
        // the list's size before appending; column 2 is result, the text shown for the row.
        selectedSite = cursor.sites.get(position);
        callback.onSearch(cursor.getString(2));
    }

    SuggestionCursor findSuggestions(String query) {
        SuggestionCursor cursor = new SuggestionCursor();
        // Blank or whitespace-only input returns an empty cursor without querying the service.
        if (query.trim().length() == 0) {
            return cursor;
        }
        // Both sides are lowered with Locale.US so the match ignores case: typing Radio becomes
        // radio and matches a site titled Sample Radio, which becomes row 0.
        String text = query.toLowerCase(Locale.US);
        List<MediaSite> sites = ((VividApp) activity.getApplicationContext()).getMediaSites();
        for (MediaSite site : sites) {
            if (site.getTitle() != null && site.getTitle().toLowerCase(Locale.US).contains(text)) {
                cursor.add(site.getImage() != null ? site.getImage() : "faw_globe", site.getTitle(), site);
            }
        }
        Request request = new Request.Builder().url(getSuggestUrl(query)).get().build();
        // This runs on the adapter's background thread, so the blocking execute does not hold the
        // UI. Any exception here is logged, and the site rows already added are still returned. A
        // non-2xx reply adds no phrases.
        try (Response response = httpClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                for (String suggestion : parseSuggestions(query, response.body().string())) {
                    cursor.add("faw_search", suggestion, null);
                }
            }
        } catch (Exception e) {
            logger.warning("Suggestions failed: " + e.getMessage());
        }
        return cursor;
    }

    /**
     * Rows of _id, icon, result and class; sites holds each row's site, or null for a phrase.
     */
    static class SuggestionCursor extends MatrixCursor {
        final List<MediaSite> sites = new ArrayList<MediaSite>();

        SuggestionCursor() {
            super(COLUMNS);
        }

        void add(String icon, String result, MediaSite site) {
            addRow(new Object[]{sites.size(), icon, result, site != null ? "site" : "query"});
            sites.add(site);
        }
    }
}
