package com.telleto.vivid;

/**
 * Loads images in the background and hands them to its ViewFactory.ImageLoadCallback.
 */
public interface ThumbnailLoader {

    /**
     * A null mode uses the loader's own cache mode.
     */
    void load(String url, ImageLoader.CacheMode mode);
}
