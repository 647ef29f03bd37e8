/*
 * Listener for showing and hiding the transport controls.
 */
package com.telleto.vivid.devices;

/**
 * Told when the transport controls show (a renderer is selected) or hide (there is none).
 */
public interface TransportListener {

    void onShow();

    void onHide();
}
