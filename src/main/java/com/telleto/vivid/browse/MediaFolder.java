/*
 * A container folder that adds items from DIDL metadata or from single URLs, and notifies
 * listeners once a batch of additions is done. beginLoad raises a pending-load counter and endLoad
 * lowers it. Listeners run only when the counter returns to zero with finished set, so nested
 * calls such as addItem inside loadMetadata give one notification for the whole batch.
 */
package com.telleto.vivid.browse;

import android.app.Activity;

import com.telleto.vivid.MediaUtils;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.WriteStatus;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;
import org.jupnp.util.MimeType;

public class MediaFolder extends BaseContainer {
    ArrayList<ContainerListener> listeners = new ArrayList<>();
    ContainerLoadListener loadListener = null;
    Activity activity;

    public MediaFolder(String title, String creator) {
        setTitle(title);
        setCreator(creator);
        setClazz(ItemClass.CONTAINER);
        setRestricted(false);
        setSearchable(false);
        setWriteStatus(WriteStatus.NOT_WRITABLE);
        // LOG is static, so each new folder sets the level for the whole class, which hides the
        // info and warning messages below.
        LOG.setLevel(Level.SEVERE);
    }

    /**
     * Reuses an item whose first resource matches url, ignoring case. Otherwise it builds an audio
     * item for audio MIME types and a video item for any other type.
     */
    public Item getOrAddItem(String url, MimeType mime, String title, String creator) {
        Item item = findItem(url);
        if (item == null) {
            if (mime.getType().equalsIgnoreCase("audio")) {
                item = MediaUtils.createAudioItem(url, title, creator, mime);
            } else {
                item = MediaUtils.createVideoItem(url, title, creator, mime, null);
            }
            item.setParentID(getId());
            addItem(item);
        }
        return item;

    }

    // Number of loads still running; listeners are notified when it drops to zero
    int pendingLoads;

    public void beginLoad() {
        pendingLoads++;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    static final Logger LOG = Logger.getLogger(MediaFolder.class.getName());

    public void addListener(ContainerListener listener) {
        listeners.add(listener);
    }

    public void setLoadListener(ContainerLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void loadMetadata(String metadata) {

        LOG.info("Adding Items");
        // The count stays raised for the whole parse. Each addItem inside raises it to 2 and
        // lowers it to 1, so listeners fire once, at finishLoad below, even if parsing fails.
        beginLoad();

        if (getId() != null) {

            try {
                DIDLContent parsedDocMetadata = new DIDLParser().parse(metadata);
                LOG.info("Metadata parsed with itemCount: " + parsedDocMetadata.getItems());

                for (Item item : parsedDocMetadata.getItems()) {
                    item.setParentID(getId());
                    addItem(item);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            LOG.warning("ID not set for " + getClass().getName());
        }
        finishLoad();
    }

    public void endLoad(boolean finished) {
        // endLoad(false) lowers the count without notifying, even when the count reaches zero.
        if (--pendingLoads == 0) {
            if (finished) {
                notifyListeners();
            }
        }
    }

    @Override
    public Container addItem(Item item) {
        // Called on its own, the count goes from 0 to 1 and back to 0, so each single item
        // triggers a notification.
        beginLoad();
        Container retVal = this;
        try {
            retVal = super.addItem(item);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finishLoad();
        return retVal;
    }

    public Item findItem(String url) {
        for (Item item : this.getItems()) {
            // Matching uses only the first resource's value and ignores case.
            if (item.getFirstResource().getValue().equalsIgnoreCase(url)) {
                return item;
            }
        }
        return null;
    }

    public void finishLoad() {
        endLoad(true);
    }

    public void removeListener(ContainerListener listener) {
        listeners.remove(listener);
    }

    protected void notifyListeners() {
        // ContainerListeners are told first, then the single load listener.
        for (ContainerListener listener : listeners) {
            listener.onContainerChanged(this);
        }
        if (loadListener != null) {
            loadListener.onContainerLoaded(this);
        }
    }

    public Activity getActivity() {
        return this.activity;
    }
}
