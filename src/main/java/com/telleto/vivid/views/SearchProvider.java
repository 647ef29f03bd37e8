/*
 * Base for suggestion sources: a subclass supplies the adapter, and both search paths pass text to
 * the callback given to setSearchCallback, which must be called first since callback is used
 * without a null check.
 */
package com.telleto.vivid.views;

import android.widget.CursorAdapter;

/**
 * Feeds a SuggestionView: the adapter of suggestions shown while typing, and what a submitted
 * query or a picked suggestion does, which is to hand the text to the SearchCallback.
 */
@SuppressWarnings("deprecation")
public abstract class SearchProvider {

    protected SearchCallback callback;

    public abstract CursorAdapter getSuggestionsAdapter();

    public void setSearchCallback(SearchCallback callback) {
        this.callback = callback;
    }

    public void search(String query) {
        callback.onSearch(query);
    }

    /**
     * Leaves the suggestions' cursor on the picked row, where the callback may read it.
     */
    public void openSuggestion(int position, String query) {
        getSuggestionsAdapter().getCursor().moveToPosition(position);
        callback.onSearch(query);
    }
}
