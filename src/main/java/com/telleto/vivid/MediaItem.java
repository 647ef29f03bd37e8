/*
 * Wraps a fixed item with two flags that a list screen can change; the item cannot be swapped
 * after construction.
 */
package com.telleto.vivid;

import org.jupnp.support.model.item.Item;

/**
 * One row of a media list: the item, whether it is checked, and whether the current renderer can
 * play it.
 */
public class MediaItem {
    private final Item content;
    private boolean checked;
    /**
     * Starts true, so every row counts as playable until setPlayable(false) is called.
     */
    private boolean playable = true;

    public MediaItem(Item content) {
        this.content = content;
    }

    public Item getContent() {
        return content;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isPlayable() {
        return playable;
    }

    public void setPlayable(boolean playable) {
        this.playable = playable;
    }
}
