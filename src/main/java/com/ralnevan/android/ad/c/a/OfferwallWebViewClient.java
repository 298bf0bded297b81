/*
 * Sorts each navigation of a full-screen ad page. Ordinary links on the ad host load in the web
 * view. Message links and off-host links are held back and handed to a hook. Subclasses supply the
 * six message hooks and may override handleExternalUrl and the two loading hooks, which do nothing
 * here.
 */
package com.ralnevan.android.ad.c.a;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.ad.util.AdLog;
import com.ralnevan.android.ad.web.AdWebViewClient;

import unnamed.ApiException;

/**
 * Web-view client of the full-screen pages: the page's messages (action, event, click, install,
 * close, tracking) go to the hooks, a link off the ad host to handleExternalUrl, page start and
 * finish to onLoadingStarted and onLoadingFinished.
 */
public abstract class OfferwallWebViewClient extends WebViewClient {

    /**
     * Only its context is used, to open external links.
     */
    private final WebView view;

    public OfferwallWebViewClient(WebView view) {
        this.view = view;
    }

    protected abstract void handleAction(String name) throws ApiException;

    protected abstract void handleEvent(String name) throws ApiException;

    protected abstract void handleAdClick(String url) throws ApiException;

    protected abstract void handleInstall(String url) throws ApiException;

    protected abstract void handleClose() throws ApiException;

    protected abstract void handleTracking(String url) throws ApiException;

    /** Opens url outside the application. */
    protected void handleExternalUrl(String url) throws ApiException {
        AdWebViewClient.openOutside(view.getContext(), url);
    }

    protected void onLoadingStarted() {
    }

    protected void onLoadingFinished() {
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        onLoadingStarted();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        onLoadingFinished();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        boolean message = AdWebViewClient.MESSAGE_SCHEME.equals(uri.getScheme());
        // Returning false lets the web view load an on-host link itself.
        if (!message && !AdWebViewClient.leavesAdHost(view.getContext(), url)) {
            return false;
        }
        try {
            if (!message) {
                handleExternalUrl(url);
            } else if ("action".equals(uri.getHost())) {
                handleAction(uri.getQueryParameter("name"));
            } else if ("event".equals(uri.getHost())) {
                handleEvent(uri.getQueryParameter("name"));
            } else if ("click".equals(uri.getHost())) {
                handleAdClick(uri.getQueryParameter("url"));
            } else if ("install".equals(uri.getHost())) {
                handleInstall(uri.getQueryParameter("url"));
            } else if ("close".equals(uri.getHost())) {
                handleClose();
            } else if ("tracking".equals(uri.getHost())) {
                handleTracking(uri.getQueryParameter("url"));
            }
        } catch (ApiException e) {
            AdLog.error("OfferwallWebViewClient", "page message " + url + ": " + e);
        }
        return true;
    }
}
