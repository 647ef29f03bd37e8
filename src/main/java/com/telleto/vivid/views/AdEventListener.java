/*
 * Callback for page changes, given the page and its data.
 */
package com.telleto.vivid.views;

/**
 * Told by ViewManagerImpl each time another page is shown.
 */
public interface AdEventListener {

    void onViewChanged(ViewPage view, Object data);
}
