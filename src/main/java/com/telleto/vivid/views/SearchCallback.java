/*
 * Single-method callback that receives a search query.
 */
package com.telleto.vivid.views;

/**
 * Receives the text of a search the user submits or picks from the suggestions.
 */
public interface SearchCallback {

    void onSearch(String query);
}
