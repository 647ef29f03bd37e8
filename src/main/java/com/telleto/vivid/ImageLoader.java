/*
 * With caching on, a URL resolves to a bitmap through three tiers: an 8 MiB memory cache, then a
 * file in the images folder named by the URL's SHA-1 hex, then an HTTP fetch that fills both.
 * Background loads run on a pool of three daemon threads. A token per URL in pending lets a newer
 * load, cancelLoad or clearPending throw away an older result. Results reach the callback on the
 * main thread. The caches and the pool are static and shared by all instances, and init must run
 * before the disk tier exists.
 */
package com.telleto.vivid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Logger;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads bitmaps from URLs, at once (load with a size) or in the background (load with a mode,
 * answered through the callback on the UI thread). Without a cache mode every load fetches.
 */
public class ImageLoader implements ThumbnailLoader {
    private static final Logger logger = Logger.getLogger(ImageLoader.class.getName());

    public enum CacheMode {
        /**
         * Kept in memory, and on disk in the folder given to init.
         */
        SYSTEM_CACHED
    }

    private static File cacheDir;
    /**
     * Capacity is counted in bitmap bytes through sizeOf, so a 1000x1000 ARGB_8888 image of
     * 4,000,000 bytes fills about half of it. The cache holds full-size decodes, never the scaled
     * copies that load returns.
     */
    private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private static final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ImageLoader");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The load awaited for each URL; a load that is no longer here is not delivered.
     */
    private final Map<String, Object> pending = new HashMap<String, Object>();
    private CacheMode cacheMode;
    private ViewFactory.ImageLoadCallback callback;

    /**
     * The context is neither kept nor used.
     */
    public ImageLoader(Context context) {
    }

    public static void init(File dir) {
        // Without this call cacheDir stays null, and SYSTEM_CACHED loads use the memory cache
        // only.
        cacheDir = new File(dir, "images");
        cacheDir.mkdirs();
    }

    public ImageLoader setCacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return this;
    }

    public ImageLoader setImageLoadCallback(ViewFactory.ImageLoadCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Width and height as in MediaUtils.scaleBitmap (-1 keeps the ratio, both -1 the size). Null
     * when the image cannot be had.
     */
    public Bitmap load(String url, CacheMode mode, int width, int height) {
        // Only SYSTEM_CACHED reads and fills the caches; any other mode, null included, fetches
        // every time.
        Bitmap bitmap = mode == CacheMode.SYSTEM_CACHED ? memoryCache.get(url) : null;
        try {
            if (bitmap == null) {
                File file = mode == CacheMode.SYSTEM_CACHED && cacheDir != null ? new File(cacheDir, fileName(url)) : null;
                // An existing cache file is read whole. Only when it is absent does the network
                // fetch run, and the raw bytes are then written under the same name.
                byte[] data = file != null && file.exists() ? StreamUtils.readAll(new FileInputStream(file)) : null;
                if (data == null) {
                    data = fetch(url);
                    if (file != null) {
                        try (OutputStream out = new FileOutputStream(file)) {
                            out.write(data);
                        }
                    }
                }
                // An undecodable payload gives a null bitmap, which is neither cached nor scaled,
                // so the method returns null. The file written above stays on disk.
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null && mode == CacheMode.SYSTEM_CACHED) {
                    memoryCache.put(url, bitmap);
                }
            }
        } catch (Exception e) {
            logger.warning("Image " + url + " not loaded: " + e.getMessage());
            return null;
        }
        return bitmap == null ? null : MediaUtils.scaleBitmap(bitmap, width, height);
    }

    @Override
    public void load(final String url, CacheMode mode) {
        final CacheMode useMode = mode != null ? mode : cacheMode;
        // A fresh token on each call marks this as the newest request for the URL. An older
        // pending load of the same URL then sees a different token and drops out.
        final Object token = new Object();
        synchronized (pending) {
            pending.put(url, token);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // This first check skips the fetch entirely when the request was cancelled or
                // replaced before a thread picked it up.
                synchronized (pending) {
                    if (pending.get(url) != token) {
                        return;
                    }
                }
                final Bitmap bitmap = load(url, useMode, -1, -1);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This second check, on the main thread, drops a result that was cancelled
                        // or replaced while it loaded. Only the request that owns the entry
                        // removes it.
                        synchronized (pending) {
                            if (pending.get(url) != token) {
                                return;
                            }
                            pending.remove(url);
                        }
                        // With no callback set, the result is thrown away, but the pending entry
                        // has already been removed.
                        if (callback != null) {
                            callback.onImageLoaded(url, bitmap);
                        }
                    }
                });
            }
        });
    }

    public void cancelLoad(String url) {
        synchronized (pending) {
            pending.remove(url);
        }
    }

    public void clearPending() {
        synchronized (pending) {
            pending.clear();
        }
    }

    private static byte[] fetch(String url) throws IOException {
        try (Response response = MediaUtils.httpClient.newCall(new Request.Builder().url(url).get().build()).execute()) {
            // A non-2xx status becomes an IOException such as "HTTP 404", which load catches and
            // turns into null.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            return response.body().bytes();
        }
    }

    private static String fileName(String url) throws Exception {
        // %040x pads the name to 40 hex digits, because BigInteger drops leading zeros. A digest
        // that starts with a zero byte would otherwise give a shorter name.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"));
        return String.format("%040x", new BigInteger(1, digest));
    }
}
