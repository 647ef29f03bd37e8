/*
 * Callback interface for updates to the library's containers.
 */
package com.telleto.vivid.browse;

import org.jupnp.support.model.container.Container;

/**
 * Told by the media library when any of its containers was updated.
 */
public interface MediaStoreListener {
    void onContainerUpdated(Container container);
}
