/*
 * Extends the UPnP Container so that each child gets an id from its parent, and adds a label, a
 * sort index, image URL properties and a stored callback. loadAll and unloadAll walk the tree of
 * BaseContainer children. runRunnable calls whichever callback was set last.
 */
package com.telleto.vivid.browse;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Logger;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

public class BaseContainer extends Container {
    private static final Logger LOG = Logger.getLogger(BaseContainer.class.getName());

    /**
     * Stays -1 until setSortIndex is called.
     */
    int sortIndex = -1;

    String label;

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public BaseContainer() {

    }

    public Container removeItem(Item item) {
        items.remove(item);
        return this;
    }

    @Override
    public Container addContainer(Container container) {

        String id = this.getId();
        if (id == null) {
            LOG.warning("id is null");
        }
        // The suffix is the child count before adding, so a parent "root" names its first child
        // "root-0" and its third "root-2". With a null id the child is named "null-0" after the
        // warning.
        container.setId(id + "-" + containers.size());
        container.setParentID(this.getId());
        containers.add(container);
        return this;
    }

    @Override
    public Container addItem(Item item) {
        // Items are numbered like containers but counted separately, so a first item and a first
        // container both end in "-0".
        item.setId(getId() + "-" + items.size());
        item.setParentID(getId());
        items.add(item);
        return this;
    }

    private Runnable runnable;

    public void setRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * The argument is ignored and the callback is cleared whatever is passed.
     */
    public void clearRunnable(Runnable runnable) {
        this.runnable = null;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * One URI is stored twice, as album art and as icon. A string that is not a valid URI prints
     * its stack trace and adds neither.
     */
    public void addUrlProperties(String url) {
        try {
            URI uri = new URI(url);
            addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(uri));
            addProperty(new DIDLObject.Property.UPNP.ICON(uri));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public String getLabel() {
        return this.label;
    }

    public String getUrl() {
        // Album art is checked first and the icon is the fallback.
        DIDLObject.Property prop = getFirstProperty(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
        if (prop != null) {
            return prop.toString();
        }
        prop = getFirstProperty(DIDLObject.Property.UPNP.ICON.class);
        if (prop != null) {
            return prop.toString();
        }
        return null;
    }

    public void loadAll() {
        // Only BaseContainer children are visited and plain Containers are skipped. Nothing is
        // loaded at this level itself.
        for (Container container : getContainers()) {
            if (container instanceof BaseContainer) {
                ((BaseContainer) container).loadAll();
            }
        }
    }

    public void unloadAll() {
        for (Container container : getContainers()) {
            if (container instanceof BaseContainer) {
                ((BaseContainer) container).unloadAll();
            }
        }
    }

    public boolean isLocked() {
        return false;
    }

    public void runRunnable() {
        if (runnable != null) {
            runnable.run();
        }
    }
}
