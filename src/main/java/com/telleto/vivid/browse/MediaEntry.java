/*
 * Catalogue entry whose icon falls back from the label to the URL.
 */
package com.telleto.vivid.browse;

/**
 * An entry of the online catalogue (a Category or a MediaSite).
 */
public class MediaEntry extends BaseContainer {

    public MediaEntry() {
    }

    /**
     * The icon key set as the label, else the image URL or icon name read from the feed; null
     * when neither is set.
     */
    public String getIcon() {
        // Any non-null label wins, even when a URL is set.
        String label = getLabel();
        if (label != null) {
            return label;
        }
        // May be null, and then the entry has no icon.
        return getUrl();
    }
}
