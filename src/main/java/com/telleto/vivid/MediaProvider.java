/*
 * Returns nothing, so loaded children reach the view only through the target argument.
 */
package com.telleto.vivid;

import com.telleto.vivid.views.ContainerView;

/**
 * Fills a ContainerView page by page, from the first child not yet loaded.
 */
public interface MediaProvider {

    void loadMore(ContainerView target, long startIndex);
}
