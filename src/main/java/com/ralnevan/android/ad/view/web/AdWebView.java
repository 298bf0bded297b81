package com.ralnevan.android.ad.view.web;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The web view that shows ad pages: JavaScript on, no zoom.
 */
public class AdWebView extends WebView {

    public AdWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
    }
}
