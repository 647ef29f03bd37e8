/*
 * Base for sources that mirror a set of Android content URIs into a UPnP container tree.
 * Subclasses supply query, toItem and albumOf. loadItems runs query for one URI and converts the
 * rows with toItem, either straight into this container or into an all child that groupByAlbum
 * then splits into per-album children. Nothing loads until start, which getContainers or getItems
 * trigger on first use. After that, reload refreshes every URI, and the per-URI observers
 * registered by loadAll call reload on each change until unloadAll removes them.
 */
package com.telleto.vivid.browse.download;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.telleto.vivid.R;
import com.telleto.vivid.browse.BaseContainer;
import com.telleto.vivid.browse.ItemCache;
import com.telleto.vivid.browse.ItemClass;
import com.telleto.vivid.browse.ItemFilter;
import com.telleto.vivid.browse.RootContainer;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.jupnp.support.model.WriteStatus;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Album;
import org.jupnp.support.model.container.Container;

@SuppressWarnings("unchecked")
public abstract class MediaSource extends BaseContainer {

    private static final Logger LOG = Logger.getLogger(MediaSource.class.getName());

    /**
     * The server reached through host; it supplies the context and the ItemFilter used to build
     * items and thumbnail URLs.
     */
    protected final ItemClass library;
    protected RootContainer host;
    protected final Uri[] uris;
    protected AlbumsContainer albumsContainer;
    protected AllContainer allContainer;
    /**
     * One observer per entry of uris, built in the constructor; loadAll registers them and
     * unloadAll unregisters them.
     */
    List<UriObserver> observers = new ArrayList();
    /**
     * Set once by start; while it is false, reload and loadItems do nothing.
     */
    protected boolean started = false;

    public MediaSource(RootContainer host, int key, DIDLObject.Class clazz, Uri[] uris) {
        // The sort key also selects the icon: iconUrlFor receives it as a string, so key 3 passes
        // "3", and the resulting URL is the prefix for the URL properties.
        this(host, host.getServer().getFilter().iconUrlFor(Integer.toString(key)), clazz, uris);
        setSortIndex(key);
    }

    public MediaSource(RootContainer host, String prefix, DIDLObject.Class clazz, Uri[] uris) {
        this.host = host;
        library = host.getServer();
        this.uris = uris;
        setCreator("System");
        setClazz(clazz);
        setRestricted(true);
        setSearchable(false);
        setWriteStatus(WriteStatus.NOT_WRITABLE);

        addUrlProperties(prefix);

        // new Handler() binds to the Looper of the constructing thread, so construction must run
        // on a thread that has one, and onChange is delivered on that thread.
        for (Uri uri : uris) {
            // reload the content whenever the watched uri changes
            observers.add(new UriObserver(uri, new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    reload();
                }
            });
        }

        // usesContainers is called during construction, before the subclass's own fields are set,
        // so an override must not depend on them.
        if (usesContainers()) {
            // The two children are albums and then all. start adds them in that order, and
            // getAlbums and getAll rely on those positions.
            setChildCount(2);

            albumsContainer = new AlbumsContainer(host.getServer().getContext().getString(R.string.albums));
            allContainer = new AllContainer(clazz, host.getServer().getContext().getString(R.string.all));

            albumsContainer.addUrlProperties(prefix);
            allContainer.addUrlProperties(prefix);
        }
    }

    public abstract Cursor query(Uri uri);

    public boolean usesContainers(){
        return true;
    }

    public abstract Item toItem(Cursor cursor, Uri uri, ItemFilter loader);

    protected Context getContext() {
        return host.getServer().getContext();
    }

    public abstract String albumOf(Item item);

    public void loadItems(Uri uri) {
        if (!started)
            return;

        Cursor cursor = query(uri);

        if (cursor == null)
            return;

        // A missing or empty result returns early, so items loaded before stay as they are and
        // runRunnable is not called.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }


        if (!usesContainers()) {
            // In the flat branch, every row is converted again on every reload.
            getItems().clear();
            do {
                try {
                    Item item = toItem(cursor,
                            ContentUris.withAppendedId(uri, Long.valueOf(cursor.getLong(0))),
                            getLoader());

                    if (item != null) {
                        item.setRefID("PlayTo");
                        super.addItem(item);
                    }
                } catch (Exception ex) {
                    // rows that cannot be converted are skipped
                }
            } while (cursor.moveToNext());
        } else {
            AllContainer all = getAll();
            // Ids seen in this cursor; the removal pass below uses them to find items whose rows
            // are gone.
            List<Long> allIds = new ArrayList();

            do {
                try {
                    long id = cursor.getLong(0);
                    Uri itemUri = ContentUris.withAppendedId(uri, id);

                    allIds.add(cursor.getLong(0));

                    // Already converted rows of this uri are kept as they are, so a reload only
                    // converts new rows.
                    Item existing = all.findItem(id, itemUri);
                    //only convert rows that are not in the "all" container yet
                    if (existing == null) {
                        Item item = toItem(cursor, itemUri, getLoader());

                        if (item != null) {
                            item.setRefID("PlayTo");
                            all.addItem(item);
                        }
                    }
                } catch (Exception ex) {
                    // rows that cannot be converted are skipped
                }

            } while (cursor.moveToNext());

            // Rows gone from this uri are dropped. Ids follow the position in the list, so after a
            // drop the rest are added again, which numbers them anew, and looked up afresh.
            int count = all.getItems().size();
            Iterator<Item> iterator = all.getItems().iterator();
            while (iterator.hasNext()) {
                DownloadItem item = (DownloadItem) iterator.next();
                // An item is dropped only if its id is absent and its content URI belongs to the
                // uri being loaded. Loading the internal uri therefore never removes an item whose
                // URI is under the external one.
                if (!allIds.contains(item.getDownloadId()) && item.getContentUri().equals(ContentUris.withAppendedId(uri, item.getDownloadId())))
                    iterator.remove();
            }
            if (all.getItems().size() < count) {
                List<Item> kept = new ArrayList<Item>(all.getItems());
                all.getItems().clear();
                for (Item item : kept)
                    all.addItem(item);
                ItemCache.clear();
            }

            all.setChildCount(all.getItems().size());

            // Album grouping is redone from the full all list after each load.
            groupByAlbum();
        }

        cursor.close();
        runRunnable();
    }

    /**
     * start is idempotent. The containers are added here rather than in the constructor, so the
     * tree is built on the first getContainers or getItems call.
     */
    protected void start() {
        if (started)
            return;

        started = true;
        if(usesContainers()) {
            addContainer(albumsContainer);
            addContainer(allContainer);
        }

        reload();
    }

    protected ItemFilter getLoader() {
        return library.getFilter();
    }

    @Override
    public void setLabel(String label) {
        super.setLabel(label);

        if (albumsContainer != null)
            albumsContainer.setLabel(label);

        if (allContainer != null)
            allContainer.setLabel(label);

    }

    public AlbumsContainer getAlbums() {
        // Valid only when usesContainers is true and start has run; index 0 is the albums child
        // that start adds first.
        return (AlbumsContainer) getContainers().get(0);
    }

    public AllContainer getAll() {
        // Index 1 is the all child that start adds second.
        return (AllContainer) getContainers().get(1);
    }

    public void reload() {
        if (!started)
            return;

        // Each uri loads in turn. An exception from one is printed, and the next uri still loads.
        for (Uri uri : uris) {
            try {
                loadItems(uri);
            } catch (Exception ex) {
                ex.printStackTrace();


            }
        }
    }

    @Override
    public List<Container> getContainers () {
        // The first read of the tree triggers its load. Calls made during that load, such as
        // getAll from loadItems, come back here, but started is already true, so start returns at
        // once.
        start();
        return super.getContainers();
    }

    @Override
    public List<Item> getItems () {
        start();
        return super.getItems();
    }

    @Override
    public void loadAll() {
        // Registration makes later changes reload the tree; the first load still waits for start.
        for (UriObserver observer : observers) {
            library.getContext().getContentResolver().registerContentObserver(
                    observer.getUri(), false, observer);
        }
    }

    @Override
    public void unloadAll() {
        for (UriObserver observer : observers)
            library.getContext().getContentResolver().unregisterContentObserver(observer);
    }

    /**
     * Album children persist across calls: their items are emptied, refilled by matching the album
     * title, and those left empty are removed at the end. For items with albums A, B, A, a first
     * call creates child A with 2 items and child B with 1. Items whose albumOf is null stay only
     * in all.
     */
    protected void groupByAlbum() {
        AlbumsContainer container = getAlbums();

        for (Container child : container.getContainers()) {
            child.getItems().clear();
        }

        for (Item item : getAll().getItems()) {
            String album = albumOf(item);
            if (album == null)
                continue;

            boolean found = false;

            for (Container child : container.getContainers()) {
                if (child.getTitle().equals(album)) {
                    found = true;
                    child.addItem(item);
                    break;
                }
            }

            if (!found) {
                int index = 0;
                // index passes 0 as the new album's child count; the real count is set after all
                // items are placed.
                Album child = new Album(ItemClass.IdFactory.createId(this), this,
                        album, "System", Integer.valueOf(index));

                container.addContainer(child);

                child.addItem(item);
                //properties built from the url of the album's first item
                try {
                    // The album's icon and art come from the thumbnail URL of the item that
                    // created it. They are not updated if that item later leaves the album.
                    URI uri = new URI(getLoader().thumbnailUrlFor(item.getId()));

                    child.addProperty(new DIDLObject.Property.UPNP.ICON(uri));
                    child.addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(uri));
                } catch (URISyntaxException ex) {
                    ex.printStackTrace();
                }

            }
        }

        Iterator<Container> iterator = container.getContainers().iterator();
        while (iterator.hasNext()) {
            Container child = iterator.next();

            child.setChildCount(child.getItems().size());

            if (child.getItems().size() == 0) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the children.
                iterator.remove();
            }
        }

        container.setChildCount(container.getContainers().size());
    }

    /**
     * Keeps its uri so loadAll can register each observer under the uri it was made for.
     */
    class UriObserver extends ContentObserver {
        Uri uri;

        public UriObserver(Uri uri, Handler handler) {
            super(handler);
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
