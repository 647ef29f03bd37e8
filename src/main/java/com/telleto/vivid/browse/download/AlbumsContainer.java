/*
 * Fixed container of albums that clients can neither write to nor search.
 */
package com.telleto.vivid.browse.download;

import com.telleto.vivid.browse.BaseContainer;
import com.telleto.vivid.browse.ItemClass;

import org.jupnp.support.model.WriteStatus;

/**
 * Holds one album container per album name of a media source.
 */
public class AlbumsContainer extends BaseContainer {

    /**
     * Every DIDL attribute is set here; the class is always CONTAINER, unlike AllContainer, where
     * the caller picks it.
     */
    public AlbumsContainer(String title) {
        setTitle(title);
        setCreator("System");
        setClazz(ItemClass.CONTAINER);
        setRestricted(true);
        setSearchable(false);
        setWriteStatus(WriteStatus.NOT_WRITABLE);
    }
}
