/*
 * Contract between pages and the screen hosting them: pages are set or pushed onto a stack and
 * popped back, and they share the title, progress, loading and toast display.
 */
package com.telleto.vivid.views;

import android.app.Activity;
import android.content.Context;

/**
 * Shows pages (ViewPage) one at a time and keeps the back stack; implemented by ViewManagerImpl.
 */
public interface ViewManager {

    ViewPage getCurrentView();

    void showToastResource(int strId);

    void setView(ViewPage view);

    void pushView(ViewPage view);

    /**
     * Steps back to the previous page; true when back was consumed.
     */
    boolean popView();

    boolean goBack();

    void setTitle(String title);

    Context getContext();

    Activity getActivity();

    /**
     * 100 counts as done.
     */
    void setProgress(int value);

    void showLoading();

    void hideLoading();
}
