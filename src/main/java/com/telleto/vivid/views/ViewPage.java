/*
 * Contract for a page the manager shows: it supplies its content view, action-bar view and search
 * source, and it reports and performs its own back and forward navigation.
 */
package com.telleto.vivid.views;

import android.view.View;

/**
 * One page of the ViewManager's stack. The manager hands itself to the page shown and null to the
 * page that leaves.
 */
public interface ViewPage {

    void setViewManager(ViewManager viewManager);

    View getContentView();

    /**
     * The view put in the action bar while this page shows, or null.
     */
    View getActionView();

    /**
     * Null lets the manager install its default search.
     */
    SearchProvider getSearchProvider();

    boolean canGoBack();

    boolean canGoForward();

    boolean goBack();

    boolean goForward();
}
