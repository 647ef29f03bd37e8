/*
 * ItemClass implements it: a loaded MediaFolder is handled like a changed container, and getObject
 * answers from ItemCache before searching the tree.
 */
package com.telleto.vivid.browse;

import org.jupnp.support.model.DIDLObject;

/**
 * The media library as the folders and the content directory see it: folders report finished
 * loads to it, and it answers objects by id and tells its listeners of updates.
 */
public interface ContainerLoadListener {
    void onContainerLoaded(MediaFolder folder);

    void addListener(MediaStoreListener listener);

    /**
     * The container or item with this id, or null when there is none.
     */
    DIDLObject getObject(String id);
}
