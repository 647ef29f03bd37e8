/*
 * Has two loadImage forms, the shorter one without a placeholder. ImageLoadCallback is the hook
 * through which a loader reports each URL that finished loading or failed.
 */
package com.telleto.vivid;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Puts images from URLs into image views without blocking the UI thread.
 */
public interface ViewFactory {

    /**
     * Told on the UI thread when an image has loaded; bitmap is null when it could not be loaded.
     */
    interface ImageLoadCallback {
        void onImageLoaded(String url, Bitmap bitmap);
    }

    void loadImage(String url, ImageView view);

    /**
     * The placeholder shows until the image arrives, and stays if it cannot be loaded.
     */
    void loadImage(String url, ImageView view, Drawable placeholder);
}
