/*
 * Callbacks for a renderer session: a status string with a number, each new transport state, and
 * the end of each item, whose boolean result decides whether playback moves on.
 */
package com.telleto.vivid;

import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.item.Item;

/**
 * Follows what PlayToView plays on the renderer.
 */
public interface PlaybackListener {

    void onStatusEvent(String status, int value);

    void onTransportStateChanged(TransportState state);

    /**
     * The renderer finished item (null without a container); false holds back playing the next one.
     */
    boolean onItemFinished(Item item);
}
