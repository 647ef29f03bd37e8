/*
 * Read-only container for every item of a source, with a lookup that maps a provider row back to
 * the item built from it.
 */
package com.telleto.vivid.browse.download;

import android.net.Uri;

import com.telleto.vivid.browse.BaseContainer;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.WriteStatus;
import org.jupnp.support.model.item.Item;

/**
 * Holds every item of a media source.
 */
public class AllContainer extends BaseContainer {

    /**
     * The caller picks the DIDL class, so the same type can serve different kinds of items.
     */
    public AllContainer(DIDLObject.Class clazz, String title) {
        setTitle(title);
        setCreator("System");
        setClazz(clazz);
        setRestricted(true);
        setSearchable(false);
        setWriteStatus(WriteStatus.NOT_WRITABLE);
    }

    /**
     * The item read from the provider row with this id at this content URI (ids repeat across
     * stores), or null.
     */
    public Item findItem(long id, Uri contentUri) {
        // Linear scan that skips items which are not DownloadItems. Both id and URI must match, so
        // row 5 of the media store does not match row 5 of the download manager.
        for (Item item : getItems()) {
            if (item instanceof DownloadItem && ((DownloadItem) item).getDownloadId() == id
                    && contentUri.equals(((DownloadItem) item).getContentUri())) {
                return item;
            }
        }
        return null;
    }
}
