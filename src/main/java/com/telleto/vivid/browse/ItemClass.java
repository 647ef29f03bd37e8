/*
 * start clears ItemCache and builds a RootContainer, which reports back through onContainerLoaded
 * and onContainerChanged; each report clears the cache and notifies the MediaStoreListeners.
 * getObject answers an id from the cache or by descending the tree with find, and returns null
 * until start has run. handle maps a request path through ItemFilter to an id, then serves a PNG
 * asset, a JPEG thumbnail or the media itself through serveContent, and turns any failure into
 * 404. Thumbnails and media are read through the ContentResolver from each DownloadItem's content
 * URI.
 */
package com.telleto.vivid.browse;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.R;
import com.telleto.vivid.StreamUtils;
import com.telleto.vivid.android.httpserver.LengthOnlyEntity;
import com.telleto.vivid.browse.download.DownloadItem;
import com.telleto.vivid.browse.image.ImageItem;
import com.telleto.vivid.browse.music.AudioItem;
import com.telleto.vivid.videos.VideoItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

/**
 * The media library behind the media server: the tree under RootContainer (queue, recent and the
 * device's media), looked up by id for the content directory, and the HTTP handler for
 * /content/ (an item's media), /thumbnail/ (an item's thumbnail) and /asset/ (a drawable as PNG).
 */
public class ItemClass implements HttpRequestHandler, ContainerListener, ContainerLoadListener {
    private static final Logger LOG = Logger.getLogger(ItemClass.class.getName());

    public static final DIDLObject.Class CONTAINER = new DIDLObject.Class("object.container");

    /**
     * The asset name of the server's own icon.
     */
    static final String ICON_ASSET = "iconUrl";

    /**
     * Assets are drawn at the size the server's device icon declares.
     */
    static final int ICON_SIZE = 48;

    /**
     * The size of a photo's or video's thumbnail (the media store's MINI_KIND).
     */
    static final int THUMBNAIL_WIDTH = 512;
    static final int THUMBNAIL_HEIGHT = 384;

    protected final Context context;
    protected final ItemFilter filter;
    protected RootContainer root;
    /**
     * Copy-on-write, so listeners can be added from any thread while a notification is under way.
     * A notification walks a snapshot, so a listener added during it hears only later changes.
     */
    final List<MediaStoreListener> listeners = new CopyOnWriteArrayList<MediaStoreListener>();

    public ItemClass(Context context, ItemFilter filter) {
        this.context = context;
        this.filter = filter;
    }

    public static class IdFactory {
        private static final AtomicInteger next = new AtomicInteger();

        /**
         * A new id under the container's id.
         */
        public static String createId(Container parent) {
            // The counter is shared by all parents and is atomic, so concurrent calls get distinct
            // numbers. For example, parent "0" gives "0-0" and then "0-1", and a child of "0-1"
            // next gets "0-1-2".
            return parent.getId() + "-" + next.getAndIncrement();
        }
    }

    /**
     * Builds the tree and watches the media store for changes.
     */
    public void start() {
        // Cleared first, so no object of a previous tree is served from the cache.
        ItemCache.clear();
        // root is assigned before loadAll, so containers reported during loading can already be
        // looked up through getObject.
        root = new RootContainer(this);
        root.loadAll();
    }

    public void stop() {
        if (root != null) {
            root.unloadAll();
        }
        ItemCache.clear();
    }

    public Context getContext() {
        return context;
    }

    public ItemFilter getFilter() {
        return filter;
    }

    @Override
    public void addListener(MediaStoreListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onContainerChanged(Container container) {
        // The whole cache is dropped, not just this container's ids, and the listeners are then
        // told on the calling thread.
        ItemCache.clear();
        for (MediaStoreListener listener : listeners) {
            listener.onContainerUpdated(container);
        }
    }

    @Override
    public void onContainerLoaded(MediaFolder folder) {
        onContainerChanged(folder);
    }

    @Override
    public DIDLObject getObject(String id) {
        if (root == null || id == null) {
            return null;
        }
        DIDLObject object = ItemCache.get(id);
        if (object == null) {
            object = find(root, id);
            // Only hits are cached, so an unknown id is searched again on every request.
            if (object != null) {
                ItemCache.put(id, object);
            }
        }
        return object;
    }

    /**
     * Ids are "parent id-index", so only the child whose id starts the wanted one is searched.
     */
    protected DIDLObject find(Container container, String id) {
        if (id.equals(container.getId())) {
            return container;
        }
        for (Item item : container.getItems()) {
            if (id.equals(item.getId())) {
                return item;
            }
        }
        for (Container child : container.getContainers()) {
            String childId = child.getId();
            // The trailing "-" keeps child "0-1" from claiming the id "0-12-4". A search for
            // "0-3-7" skips "0-1", descends into "0-3" and finds the item "0-3-7" there.
            if (childId != null && (id.equals(childId) || id.startsWith(childId + "-"))) {
                DIDLObject found = find(child, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A drawable as a 48x48 PNG: "iconUrl" is the server's icon, any other name a drawable
     * resource id.
     */
    public byte[] getAsset(String name) {
        // A name that is neither ICON_ASSET nor a number makes parseInt throw.
        int resId = ICON_ASSET.equals(name) ? R.drawable.appicon48 : Integer.parseInt(name);
        Drawable drawable = context.getResources().getDrawable(resId);
        Bitmap bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
        // setBounds stretches the drawable to 48x48, whatever its own size, on a bitmap whose
        // ARGB_8888 format keeps transparency in the PNG.
        drawable.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
        drawable.draw(new Canvas(bitmap));
        return MediaUtils.bitmapToBytes(bitmap, Bitmap.CompressFormat.PNG);
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws HttpException, IOException {
        // getPath drops any query string, so "/content/0-3-7?t=1" is resolved as "/content/0-3-7".
        String path = Uri.parse(request.getRequestLine().getUri()).getPath();
        String id = filter.resolvePath(path);
        LOG.fine("Serving " + path);
        try {
            if (filter.isAssetPath(path)) {
                ByteArrayEntity entity = new ByteArrayEntity(getAsset(id));
                entity.setContentType("image/png");
                response.setEntity(entity);
                return;
            }
            DIDLObject object = getObject(id);
            // Containers and unknown ids get 404 (null fails instanceof), because only a
            // DownloadItem has a content URI to serve.
            if (!(object instanceof DownloadItem)) {
                response.setStatusCode(404);
            } else if (filter.isThumbnailPath(path)) {
                byte[] thumbnail = getThumbnail((DownloadItem) object);
                if (thumbnail == null) {
                    response.setStatusCode(404);
                    return;
                }
                ByteArrayEntity entity = new ByteArrayEntity(thumbnail);
                entity.setContentType("image/jpeg");
                response.setEntity(entity);
            } else {
                serveContent((DownloadItem) object, request, response);
            }
        } catch (Exception ex) {
            // an unknown id or asset, or media that can no longer be read
            LOG.log(Level.WARNING, "Cannot serve " + path, ex);
            response.setStatusCode(404);
        }
    }

    /**
     * The media itself; a "Range: bytes=first-[last]" or "bytes=-suffix" request gets that part
     * with 206.
     */
    protected void serveContent(DownloadItem item, HttpRequest request, HttpResponse response) throws IOException {
        ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(item.getContentUri(), "r");
        // getStatSize returns -1 when the descriptor is not a plain file. In that case no range is
        // honored and the length is sent as unknown.
        long length = fd.getStatSize();
        InputStream stream = new ParcelFileDescriptor.AutoCloseInputStream(fd);
        response.addHeader("Accept-Ranges", "bytes");
        // DLNA.ORG_OP=01 tells DLNA renderers they may seek by byte range but not by time, and
        // CI=0 says the content is not transcoded.
        response.addHeader("contentFeatures.dlna.org", "DLNA.ORG_OP=01;DLNA.ORG_CI=0");
        long start = 0;
        long end = length - 1;
        Header range = request.getFirstHeader("Range");
        // Without a usable Range header, the whole file goes out with the default 200, with start
        // 0 and end length - 1.
        if (range != null && length > 0 && range.getValue().trim().startsWith("bytes=")) {
            String[] bounds = range.getValue().trim().substring("bytes=".length()).split("-", 2);
            String last = bounds.length > 1 ? bounds[1].trim() : "";
            if (bounds[0].trim().length() == 0) {
                // This is the suffix form: with length 1000, "bytes=-300" gives start 700 and end
                // 999, and "bytes=-2000" is held at start 0.
                start = Math.max(0, length - Long.parseLong(last));
            } else {
                start = Long.parseLong(bounds[0].trim());
                if (last.length() > 0) {
                    // An end past the file is clipped, so "bytes=100-5000" on 1000 bytes ends at
                    // 999, the same as "bytes=100-".
                    end = Math.min(end, Long.parseLong(last));
                }
            }
            // A start past the end, such as "bytes=1200-" on 1000 bytes, gets 416 with the total
            // length and no body.
            if (start > end) {
                stream.close();
                response.setStatusCode(416);
                response.addHeader("Content-Range", "bytes */" + length);
                return;
            }
            long skipped = 0;
            // skip may skip fewer bytes than asked, so it is repeated; a return of 0 or less means
            // nothing more can be skipped and stops the loop.
            while (skipped < start) {
                long n = stream.skip(start - skipped);
                if (n <= 0) break;
                skipped += n;
            }
            response.setStatusCode(206);
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        // This is the number of bytes in the reply: 100 for "bytes=100-199", 1000 for a whole
        // 1000-byte file, and -1 (unknown) when the size could not be read.
        long count = length < 0 ? -1 : end - start + 1;
        // HEAD gets the same status and headers as GET, with a length-only entity so that
        // Content-Length still reports count.
        if ("HEAD".equalsIgnoreCase(request.getRequestLine().getMethod())) {
            stream.close();
            LengthOnlyEntity entity = new LengthOnlyEntity(count);
            entity.setContentType(item.getMimeType().toString());
            response.setEntity(entity);
            return;
        }
        // The entity writes count bytes from the stream, already moved to start, or reads to the
        // end when count is -1, and closes the stream afterwards.
        InputStreamEntity entity = new InputStreamEntity(stream, count);
        entity.setContentType(item.getMimeType().toString());
        response.setEntity(entity);
    }

    /**
     * JPEG bytes of the media store's thumbnail (the album art for a track), or null.
     */
    protected byte[] getThumbnail(DownloadItem item) throws IOException {
        Bitmap bitmap = null;
        if (item instanceof ImageItem || item instanceof VideoItem) {
            // The media store's thumbnail of the item at MINI_KIND size, as ContentResolver's
            // loadThumbnail asks for it; BitmapFactory decodes it and scales down a bigger one.
            Bundle size = new Bundle();
            size.putParcelable(ContentResolver.EXTRA_SIZE, new Point(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT));
            byte[] data = StreamUtils.readAll(context.getContentResolver().openTypedAssetFileDescriptor(item.getContentUri(),
                    "image/*", size, null).createInputStream());
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image size, so the sample size is known before any
            // pixels are decoded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // This is the integer ratio to 512x384, at least 1. For example, 1024x768 gives 2 and
            // decodes at 512x384, and 300x200 gives 1 and keeps its full size. BitmapFactory
            // rounds other values down to a power of two, so 2000x1000 (ratio 3) decodes at
            // 1000x500.
            options.inSampleSize = Math.max(1, Math.max(options.outWidth / THUMBNAIL_WIDTH, options.outHeight / THUMBNAIL_HEIGHT));
            options.inJustDecodeBounds = false;
            // decodeByteArray returns null for data it cannot decode, and the method then returns
            // null.
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } else if (item instanceof AudioItem && ((AudioItem) item).getArtUri() != null) {
            // The album art is returned as read, without decoding or scaling.
            return StreamUtils.readAll(context.getContentResolver().openInputStream(((AudioItem) item).getArtUri()));
        }
        // Items that are not a photo, a video or audio with art reach here with a null bitmap, and
        // handle answers null with 404.
        return bitmap == null ? null : MediaUtils.bitmapToBytes(bitmap, Bitmap.CompressFormat.JPEG);
    }
}
