/*
 * Declares only the five calls; how loading, readiness and visibility behave is left wholly to the
 * implementing class.
 */
package com.telleto.vivid;

/**
 * The ad service a screen shows interstitial ads through (VividApp.getCallback). loadAd fetches an
 * ad, isAdReady tells whether one is loaded, showAd shows it over the screen until hideAd.
 */
public interface AdSupportedScreen {
    boolean isAdReady();

    void loadAd();

    void showAd();

    boolean isAdVisible();

    void hideAd();
}
