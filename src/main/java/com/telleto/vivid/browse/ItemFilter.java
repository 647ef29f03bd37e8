/*
 * Declares how the media server turns ids into absolute URLs under its four prefixes, turns
 * incoming paths back into ids, and registers the containers that later requests are routed to. A
 * container is found only for a path that mapPath registered before, so registration must come
 * before the request arrives.
 */
package com.telleto.vivid.browse;

/**
 * Maps the media server's paths to ids and containers, and ids to the absolute URLs the server
 * answers: /content/, /thumbnail/, /asset/ and /proxy/ on this device's address and port.
 */
public interface ItemFilter {

    /**
     * The id in a server path: "/content/abc" and "/content/abc/DLNA" give "abc"; a path with
     * no known prefix is returned unchanged.
     */
    String resolvePath(String path);

    /** The container registered for a path, or null. */
    MediaContainer findContainer(String path);

    /** Registers the container that answers a path (or a full URL holding "/proxy/"). */
    void mapPath(String path, MediaContainer container);

    /** The URL of an item's media, /content/id. */
    String getContentUrl(String itemId);

    /** The URL of an item's thumbnail, /thumbnail/id. */
    String thumbnailUrlFor(String itemId);

    /** The URL of an asset, /asset/id (a drawable's resource id, for example). */
    String iconUrlFor(String assetId);

    /** The URL the proxy answers, /proxy/id. */
    String urlFor(String id);

    /**
     * Lets a request handler tell thumbnail requests apart from others using only the path.
     */
    boolean isThumbnailPath(String path);

    /**
     * Lets a request handler tell asset requests apart from others using only the path.
     */
    boolean isAssetPath(String path);
}
