/*
 * A single argument-free callback that marks the end of app startup.
 */
package com.telleto.vivid;

/**
 * Told when the app has finished starting. MainActivity implements it.
 */
public interface ReadyListener {

    void onReady();
}
