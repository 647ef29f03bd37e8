/*
 * Adds no behaviour to WebView; it only provides the constructor that layout inflation uses with
 * XML attributes.
 */
package com.telleto.vivid.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of browser_view.xml.
 */
public class WebViewEx extends WebView {

    public WebViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
