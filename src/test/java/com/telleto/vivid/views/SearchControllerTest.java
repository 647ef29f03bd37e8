/*
 * Types into the toolbar's SuggestionView and checks where submitted text leads and which
 * suggestions show, using MainScreen's launch, await, awaitPage and url helpers. searchBar finds
 * the bar as the action view of the searchable menu item. text reaches the bar's inner text field,
 * and pick taps a suggestion row through that field's click listener.
 */
package com.telleto.vivid.views;

import android.database.Cursor;
import android.support.v7.widget.Toolbar;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;

import com.telleto.vivid.R;
import com.telleto.vivid.activities.MainActivity;
import com.telleto.vivid.host.HostContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The address and search bar in the toolbar. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class SearchControllerTest extends MainScreen {

    static SuggestionView searchBar(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.mainToolbar);
        return (SuggestionView) toolbar.getMenu().findItem(R.id.searchable).getActionView();
    }

    static AutoCompleteTextView text(SuggestionView bar) {
        // The inner field carries the framework id search_src_text, looked up here by name.
        return bar.findViewById(bar.getResources().getIdentifier("android:id/search_src_text", null, null));
    }

    /** Taps the suggestion in that row, as the drop-down list does. */
    static void pick(SuggestionView bar, int row) {
        // The row is passed as both position and id, with no parent and no view, so the listener
        // must work from the position alone.
        text(bar).getOnItemClickListener().onItemClick(null, null, row, row);
    }

    static List<String> rows(Cursor cursor) {
        List<String> rows = new ArrayList<>();
        // An empty cursor is already after its last row once moved to the first, so it gives an
        // empty list.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
            rows.add(cursor.getString(cursor.getColumnIndex("class")) + ":" + cursor.getString(cursor.getColumnIndex("result")));
        return rows;
    }

    @Test
    public void addressesOpenPagesTextOpensTheSearchAndSuggestionsShow() throws Exception {
        MainActivity main = launch();
        SuggestionView bar = searchBar(main);
        bar.setQuery("www.mediafeeds.example/help.html", true);
        awaitPage(main, "http://www.mediafeeds.example/help.html");
        // Text that is not an address becomes a search, with its spaces turned into plus signs.
        bar.setQuery("short clips", true);
        awaitPage(main, "https://www.google.com/#q=short+clips");

        // Typing shows the feed's sites that match, then the suggestion service's phrases.
        CursorAdapter suggestions = bar.getSuggestionsAdapter();
        bar.setQuery("radio", false);
        await("the suggestions", () -> suggestions.getCursor() != null && suggestions.getCount() == 2, 20000);
        assertEquals(List.of("site:Sample Radio", "query:Sample Radio"), rows(suggestions.getCursor()));
        // Moving the highlight onto a suggestion (keys, a remote) opens nothing.
        text(bar).getOnItemSelectedListener().onItemSelected(null, null, 0, 0);
        await("a while", () -> true, 1000);
        // Neither the page nor the typed text changed.
        assertEquals("https://www.google.com/#q=short+clips", url(main));
        assertEquals("radio", bar.getQuery().toString());
        pick(bar, 0);
        awaitPage(main, "http://radio.example/");
        // A phrase, or text typed after a picked site, is searched for.
        bar.setQuery("samp", false);
        // "samp" gives four rows; row 3, the last, is the phrase Sample Radio, which is searched
        // for.
        await("the suggestions", () -> suggestions.getCount() == 4, 20000);
        pick(bar, 3);
        awaitPage(main, "https://www.google.com/#q=Sample+Radio");
        bar.setQuery("talks", true);
        awaitPage(main, "https://www.google.com/#q=talks");
    }
}
