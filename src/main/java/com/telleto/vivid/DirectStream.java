package com.telleto.vivid;

/**
 * A player that can stream to the renderer directly. While streaming, PlayToView is suspended:
 * it stops reporting its sends and updating its controls, and passes the calls on to the
 * renderer's own DirectStream.
 */
public interface DirectStream {

    /**
     * Starts streaming directly.
     */
    void suspend();

    /**
     * Ends the direct stream.
     */
    void resume();

    /**
     * True while streaming directly.
     */
    boolean isSuspended();
}
