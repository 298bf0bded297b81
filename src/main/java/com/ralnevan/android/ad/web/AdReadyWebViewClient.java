package com.ralnevan.android.ad.web;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.ad.AdError;
import com.ralnevan.android.ad.AdUi;

/**
 * Web-view client of the icon list and the pop-up: loads the ad page and reports its result once
 * per load to the screen's receive listener; takes the page's messages (ready, close) and sends
 * links off the ad host out of the application.
 */
public class AdReadyWebViewClient extends WebViewClient {

    /** The screen side of the client. */
    public interface AdWebViewCallbacks {
        void onLoadStarted();

        void setReady(boolean ready);

        boolean isReady();

        AdUi.OnLeaveApplicationListener getOnLeaveApplicationListener();

        AdUi.OnReceiveAdListener getOnReceiveAdListener();

        AdUi getAdUi();

        void showErrorPage(WebView view);

        default void onLoadFinished() {
        }

        default void onCancel() {
        }

        default void onPageError(WebView view) {
            showNetworkErrorDialog(view);
        }

        default void showNetworkErrorDialog(WebView view) {
            showErrorPage(view);
        }
    }

    private final WebView webView;
    private final AdWebViewCallbacks callbacks;
    /** A load whose result is still to be told. */
    private boolean pending;

    public AdReadyWebViewClient(WebView webView, AdWebViewCallbacks callbacks) {
        this.webView = webView;
        this.callbacks = callbacks;
    }

    public void loadAdUrl(String url) {
        callbacks.onLoadStarted();
        callbacks.setReady(false);
        pending = true;
        webView.loadUrl(url);
    }

    public void cancelLoading() {
        pending = false;
        webView.stopLoading();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        callbacks.onLoadFinished();
    }

    /** The list page has loaded: the ad is ready. */
    protected void onIconListLoaded(WebView view) {
        loaded();
    }

    /** The ad page gave no ad: the error page, and no fill. */
    protected void loadErrorPage(WebView view) {
        callbacks.showErrorPage(view);
        failed(AdError.ErrorType.NO_FILL);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        callbacks.setReady(false);
        callbacks.onPageError(view);
        failed(AdError.ErrorType.NETWORK_ERROR);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if (AdWebViewClient.MESSAGE_SCHEME.equals(uri.getScheme())) {
            if ("ready".equals(uri.getHost())) {
                loaded();
            } else if ("close".equals(uri.getHost())) {
                callbacks.onCancel();
            }
            return true;
        }
        if (AdWebViewClient.leavesAdHost(view.getContext(), url)) {
            if (callbacks.getOnLeaveApplicationListener() != null) {
                callbacks.getOnLeaveApplicationListener().onLeaveApplication(callbacks.getAdUi());
            }
            AdWebViewClient.openOutside(view.getContext(), url);
            return true;
        }
        return false;
    }

    private void loaded() {
        callbacks.setReady(true);
        if (pending && callbacks.getOnReceiveAdListener() != null) {
            callbacks.getOnReceiveAdListener().onReceiveAd(callbacks.getAdUi());
        }
        pending = false;
    }

    private void failed(AdError.ErrorType type) {
        if (pending && callbacks.getOnReceiveAdListener() != null) {
            callbacks.getOnReceiveAdListener().onFailedToReceiveAd(callbacks.getAdUi(), new AdError(type));
        }
        pending = false;
    }
}
