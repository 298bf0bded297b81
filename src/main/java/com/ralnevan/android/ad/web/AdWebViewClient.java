/*
 * Drives a wall's web view through one load. loadAdUrl records the ad page's path and clears
 * readiness. Each page start shows the loading indicator and restarts a timer. Each page finish
 * stops the timer and marks the ad ready the first time a page of that path finishes. An error or
 * the timer firing reports a network failure. Navigations are sorted into page messages, links
 * leaving the ad host (opened outside) and links loaded in place; leavesAdHost and openOutside
 * serve the other ad clients too.
 */
package com.ralnevan.android.ad.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.ad.AdError;
import com.ralnevan.android.ad.AdUi;

import unnamed.AdSdk;

/**
 * Web-view client of the walls: loads the ad page, tells its listener about loading, readiness,
 * errors and a load timeout, takes the page's messages and sends links off the ad host out of the
 * application.
 */
public class AdWebViewClient extends WebViewClient {

    /**
     * Scheme of the messages an ad page sends to the app by navigating to
     * {@code ralnevan-ad://<message>}: {@code close} closes the screen; other messages are taken
     * and ignored.
     */
    public static final String MESSAGE_SCHEME = "ralnevan-ad";

    /**
     * 30 seconds allowed from the latest page start to its finish or error before the load is
     * given up.
     */
    static final long LOAD_TIMEOUT_MS = 30000;

    /** The screen side of the client. */
    public interface AdWebViewListener {
        void onLoadStarted();

        void setReady(boolean ready);

        boolean isReady();

        void onCancel();

        AdUi.OnLeaveApplicationListener getOnLeaveApplicationListener();

        AdUi.OnReceiveAdListener getOnReceiveAdListener();

        AdUi getAdUi();

        void showErrorPage(WebView view);

        void onPageError(WebView view);

        void showLoading();

        void hideLoading();

        Activity getActivity();

        void setControlsVisible(boolean visible);
    }

    private final WebView webView;
    private final AdWebViewListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted on the main looper at each page start. It fires only when neither a finish nor an
     * error removes it in time, and then stops the load and reports the same failure as a received
     * error.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            webView.stopLoading();
            failed(webView);
        }
    };
    private String adPath;

    public AdWebViewClient(WebView webView, AdWebViewListener listener) {
        this.webView = webView;
        this.listener = listener;
    }

    public void loadAdUrl(String url) {
        adPath = Uri.parse(url).getPath();
        listener.onLoadStarted();
        listener.setReady(false);
        webView.loadUrl(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        listener.showLoading();
        // Removing first keeps a single pending timer when pages start one after another.
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, LOAD_TIMEOUT_MS);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        handler.removeCallbacks(timeout);
        listener.hideLoading();
        // Back and reload show only once the web view has history to go back to.
        listener.setControlsVisible(view.canGoBack());
        // The isReady check makes onReceiveAd fire once per load. Returning to the ad page later
        // does not repeat it until loadAdUrl or a failure clears readiness.
        if (url != null && adPath != null && adPath.equals(Uri.parse(url).getPath()) && !listener.isReady()) {
            listener.setReady(true);
            if (listener.getOnReceiveAdListener() != null) {
                listener.getOnReceiveAdListener().onReceiveAd(listener.getAdUi());
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        handler.removeCallbacks(timeout);
        failed(view);
    }

    /**
     * Failure has no once-per-load guard like readiness has: each error or timeout calls
     * onFailedToReceiveAd.
     */
    private void failed(WebView view) {
        listener.hideLoading();
        listener.setReady(false);
        listener.onPageError(view);
        if (listener.getOnReceiveAdListener() != null) {
            listener.getOnReceiveAdListener().onFailedToReceiveAd(listener.getAdUi(),
                    new AdError(AdError.ErrorType.NETWORK_ERROR));
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // Every message link is held back; only close has an effect.
        if (MESSAGE_SCHEME.equals(uri.getScheme())) {
            if ("close".equals(uri.getHost())) {
                listener.onCancel();
            }
            return true;
        }
        if (leavesAdHost(view.getContext(), url)) {
            if (listener.getOnLeaveApplicationListener() != null) {
                listener.getOnLeaveApplicationListener().onLeaveApplication(listener.getAdUi());
            }
            // The listener's activity is preferred. Without one, the view's context is used and
            // openOutside adds FLAG_ACTIVITY_NEW_TASK.
            openOutside(listener.getActivity() != null ? listener.getActivity() : view.getContext(), url);
            return true;
        }
        return false;
    }

    /** True for a page of another host or another scheme than the ad pages'. */
    public static boolean leavesAdHost(Context context, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Message, data, about and javascript links, and links with no scheme, stay inside. Any
        // other non-web scheme, such as mailto, counts as leaving.
        if (scheme == null || scheme.equals(MESSAGE_SCHEME) || scheme.equals("data") || scheme.equals("about")
                || scheme.equals("javascript")) {
            return false;
        }
        if (!scheme.equals("http") && !scheme.equals("https")) {
            return true;
        }
        // For http and https, the host is compared, ignoring case, with the host of the SDK's base
        // URL. When no SDK or host is known, the link stays inside.
        AdSdk sdk = AdSdk.initialize(context);
        String adHost = sdk == null ? null : Uri.parse(sdk.hostConfig.getBaseUrl()).getHost();
        return adHost != null && !adHost.equalsIgnoreCase(uri.getHost());
    }

    /** ACTION_VIEW of url, from context (a new task when it is no activity). */
    public static void openOutside(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
