/*
 * ItemClass implements it: any change clears its object cache and is passed on to every
 * MediaStoreListener.
 */
package com.telleto.vivid.browse;

import org.jupnp.support.model.container.Container;

/**
 * Told when a folder's content has changed (items added or a load finished).
 */
public interface ContainerListener {
    void onContainerChanged(Container container);
}
