/*
 * loadImage shows the placeholder, records in targets the URL the view now waits for, and asks the
 * single ImageLoader to fetch that URL. When the loader reports a URL, every view still mapped to
 * that URL gets the bitmap and its entry is removed. A view that was given a newer URL since then
 * no longer maps to the old one, so a late result for the old URL passes it by.
 */
package com.telleto.vivid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images through one cached ImageLoader. Each view shows the image of the URL it was given
 * last, so a recycled list row never shows an older row's image.
 */
public class ViewFactoryImpl implements ViewFactory {

    /**
     * The URL each view waits for.
     */
    private final Map<ImageView, String> targets = new WeakHashMap<ImageView, String>();
    private final ImageLoader loader;

    public ViewFactoryImpl(Context context) {
        // The callback walks the whole map because several views can wait for the same URL.
        loader = new ImageLoader(context).setCacheMode(ImageLoader.CacheMode.SYSTEM_CACHED).setImageLoadCallback(new ImageLoadCallback() {
            @Override
            public void onImageLoaded(String url, Bitmap bitmap) {
                Iterator<Map.Entry<ImageView, String>> it = targets.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<ImageView, String> target = it.next();
                    if (url.equals(target.getValue())) {
                        // A null bitmap leaves the placeholder showing, but the entry is still
                        // removed, so a later result for that URL reaches the view only if it asks
                        // again.
                        if (bitmap != null) {
                            target.getKey().setImageBitmap(bitmap);
                        }
                        // Removing through the iterator is what lets the loop drop entries while
                        // it walks the map.
                        it.remove();
                    }
                }
            }
        });
    }

    @Override
    public void loadImage(String url, ImageView view) {
        loadImage(url, view, null);
    }

    @Override
    public void loadImage(String url, ImageView view, Drawable placeholder) {
        view.setImageDrawable(placeholder);
        // put replaces the URL the view waited for before. The weak key lets a discarded view drop
        // out of the map without any call here.
        targets.put(view, url);
        loader.load(url, null);
    }
}
