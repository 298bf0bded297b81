/*
 * Shows a list of ad icons as a web page inside a transparent WebView that fills this
 * RelativeLayout. loadAd waits for AdInitializer, builds the icon list URL from the SDK host's
 * base URL and the frame id, and hands it to an AdReadyWebViewClient. That client reads and writes
 * this view's ready and loading flags and listeners through callbacks. requestPending lets the
 * receive listener hear only the first outcome of each load. refreshAd either reloads the icon
 * list page or steps back through history past data and click pages to reach a real page.
 */
package com.ralnevan.android.ad;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ralnevan.android.ad.core.AdInitializer;
import com.ralnevan.android.ad.web.AdReadyWebViewClient;
import com.ralnevan.android.ad.view.web.AdChromeClient;
import com.ralnevan.android.ad.view.web.AdWebView;
import com.ralnevan.android.ad.util.AdLog;
import com.ralnevan.android.ad.util.AdResources;

import unnamed.AdSdk;

/**
 * Implementation of AdUi that shows a list of ad icons.
 * AdIconListView is a RelativeLayout holding a WebView.
 * 
 * Delegates processing to
 * AdReadyWebViewClient and AdChromeClient.
 * 
 */
public class AdIconListView extends RelativeLayout implements AdWebViewUi {
    /**********************************
     * Static Properties
     **********************************/
    static private int defaultHeightDp = 48;  // 48 dp
    
    /**********************************
     * Public Methods
     **********************************/
    /**
     * This function will return height in pixels for Banner in current device
     * @param activity Activity which calls this function
     * @return Returns Banner Height in pixels by converting predefined DP size.
     */
    static public int getHeightPixels (Activity activity) {
        // Convert pixel in DP based on the display density.
        final Display display = activity.getWindowManager().getDefaultDisplay();
        // Converts the fixed 48 dp height to pixels with rounding; at density 1.33, 48 × 1.33 =
        // 63.84, plus 0.5 truncates to 64.
        final DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        
        // Get Device Pixels based on Screen DPI
        final float scale = dm.density;
        final int scaledHeight = (int) ( (defaultHeightDp * scale) + 0.5f);

        return scaledHeight; 
    }    

    /**********************************
     * Constructors
     **********************************/
    public AdIconListView(Context context) {
        super(context);
        // Each constructor builds the WebView before setting the frame id, so webView and
        // webViewClient exist as soon as construction ends; frameId defaults to A.
        initWebView(context);
        
        setFrameId(FrameId.A);
    }

    
    public AdIconListView(Context context, FrameId frameId) {
        super(context);
        initWebView(context);
        
        setFrameId(frameId);
    }

    public AdIconListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView(context);
        
        setFrameId(FrameId.A);
    }

    public AdIconListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWebView(context);
        
        setFrameId(FrameId.A);
    }

    /**
     * test if ad view is ready.
     * @return true if ad is ready to show, otherwise false.
     */
    public boolean isReady() {
        // Written by the client through the setReady callback and cleared by each loadAd.
        return this.ready;
    }
    
    /**
     * Async call loadAd.
     * 
     * When the AdUi receives a valid request for an ad,
     * will call one of OnReceiveAdListener::onReceiveAd(AdUi)
     * or OnReceiveAdListener::onFailedToReceiveAd(AdUi, AdError).
     */
    public void loadAd() {
        AdInitializer.initialize(webView.getContext(), new AdInitializer.AdInitCallback() {
            @Override
            public void onInitialized() {
                // Set at the start of each load so the wrapped receive listener forwards exactly
                // one outcome for this load.
                requestPending = true;

                AdSdk config = AdSdk.initialize(AdIconListView.this.webView.getContext());
                if (config == null) {
                    // A missing configuration is reported before any page loads; the wrapper
                    // forwards it because requestPending was just set.
                    if (receiveAdListener != null) {
                        receiveAdListener.onFailedToReceiveAd(AdIconListView.this, new AdError(AdError.ErrorType.INTERNAL_ERROR));
                    }
                    return;
                }
                config.setCurrentContext(getContext());
    
                // INVALID is replaced with A and the load goes ahead, with a debug log line.
                if (frameId == FrameId.INVALID) {
                    AdLog.debug("RalnevanAdIconListView", "FrameId is not valid value.  It was replaced with FrameId.A.  Please call AdIconListView.setFrameId() or use AdIconListView(Context, FrameId) constructor before AdIconListView.loadAd().");
                    frameId = FrameId.A;
                }
                
                // path() replaces any path in the base URL, and frame_id carries the enum ordinal,
                // giving a URL that isIconListUrl recognises.
                Uri.Builder uriBuilder = Uri.parse(AdSdk.initialize(webView.getContext()).hostConfig.getBaseUrl()).buildUpon();
                uriBuilder.path("/_xpromo_show_iconlist").
                appendQueryParameter("frame_id", String.valueOf(frameId.ordinal()));

                webViewClient.loadAdUrl(uriBuilder.build().toString());
                
                // ready is cleared so that onPageFinished below handles the icon list page again
                // for this load.
                loading = true;
                ready = false;
            }
        });
    }
    
    /**
     * configure a call back event to track leaving application.
     * @param listener A listener implementation.
     */
    public void setOnLeaveApplicationListener(
            OnLeaveApplicationListener listener) {
        // Stored as given; only the receive listener gets a wrapper.
        this.leaveApplicationListener = listener;
    }

    public void setOnReceiveAdListener(OnReceiveAdListener listener)
    {
        // Null clears the listener. Otherwise the wrapper forwards a success or failure only while
        // requestPending is true and then clears it, so later outcomes from the same load are
        // dropped until loadAd runs again.
        if (listener == null) {
            this.receiveAdListener = null;
        }
        else {
            this.receiveAdListener = new OnReceiveAdListener() {
                OnReceiveAdListener delegate = listener;
                
                @Override
                public final void onFailedToReceiveAd(AdUi adView, AdError error) {
                    if (requestPending) {
                        delegate.onFailedToReceiveAd(adView, error);
                        requestPending = false;
                    }
                }

                @Override
                public final void onReceiveAd(AdUi adView) {
                    if (requestPending) {
                        delegate.onReceiveAd(adView);
                        requestPending = false;
                    }
                }
            };
        }
    }

    /**
     * This function stops showing outstanding loading content.
     */
    public void stopLoading()
    {
        // The client cancels its pending load, and the flag records that nothing is loading.
        webViewClient.cancelLoading();
        loading = false;
    }
    
    
    @Override
    public void setFrameId(FrameId frameId) {
        this.frameId = frameId;
    }

    @Override
    public FrameId getFrameId() {
        return frameId;
    }
    
    /**********************************
     * Private Properties
     **********************************/
    private FrameId frameId;
    private OnReceiveAdListener receiveAdListener;
    private OnLeaveApplicationListener leaveApplicationListener;
    private boolean loading;
    private boolean ready;
    private WebView webView;
    private AdReadyWebViewClient webViewClient;
    private AdChromeClient chromeClient;
    
    // lets the receive listener be notified only once per loadAd() call
    private boolean requestPending;

    /**********************************
     * Private Methods
     **********************************/
    private void initWebView(Context context) {
        // The WebView is drawn transparent so the layout behind shows through, and it uses a
        // software layer on API 11 and above.
        this.webView = new AdWebView(context);
        webView.setBackgroundColor(0); // Set Alpha to 0.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        
        // These callbacks give the client access to this view's ready and loading flags, its
        // listeners and the view itself; setReady is the only writer of ready besides loadAd.
        this.webViewClient =
            new AdReadyWebViewClient(webView, new AdReadyWebViewClient.AdWebViewCallbacks() {
                @Override
                public void setReady(boolean isReady) {
                    ready = isReady;
                }

                @Override
                public boolean isReady() {
                    return AdIconListView.this.isReady();
                }

                @Override
                public void onLoadStarted() {
                    loading = true;
                }

                @Override
                public void onLoadFinished() {
                    // nop
                }

                @Override
                public OnLeaveApplicationListener getOnLeaveApplicationListener() {
                    return leaveApplicationListener;
                }

                @Override
                public OnReceiveAdListener getOnReceiveAdListener() {
                    return receiveAdListener;
                }

                @Override
                public AdUi getAdUi() {
                    return AdIconListView.this;
                }

                @Override
                public void showErrorPage(WebView webView) {
                    // Replaces the page content with the error HTML from resources, loaded as
                    // inline data.
                    webView.loadData(AdResources.getErrorHtml(webView.getContext()),
                            "text/html; charset=utf-8",
                            "UTF-8");
                }

                @Override
                public void showNetworkErrorDialog(WebView webView) {
                    try {
                        // Title, message and button text come from string resources. The context
                        // is cast to Activity for the alert, and any exception, including a failed
                        // cast, is only logged.
                        String title =
                                AdResources.getString(webView.getContext(),
                                        "ralnevan_ad_network_error");
                        String message =
                                AdResources.getString(webView.getContext(),
                                        "ralnevan_ad_please_check_your_internet_connection");
                        String buttonTitle =
                                AdResources.getString(webView.getContext(),
                                        "ralnevan_ad_ok");
                        AdResources
                                .showAlert((Activity) AdIconListView.this.getContext(),
                                        title, message, buttonTitle, null);
                        webView.stopLoading();
                    } catch (Exception ee) {
                        AdLog
                                .error("RalnevanAdIconListView",
                                        "Could not show network error dialog.");
                    }
                }
        }) {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Once ready is true, finished pages are ignored. Before that, only a page whose
                // path is the icon list path is passed on to onIconListLoaded.
                if (!isReady()) {
                    if (isIconListUrl(url)) {
                        onIconListLoaded(view);
                    }
                }
            }
        };
        
        webView.setWebViewClient(this.webViewClient);
        
        this.chromeClient = new AdChromeClient();
        webView.setWebChromeClient(chromeClient);
        
        // Scrollbars are hidden, and on API 9 and above overscroll is disabled, so the list shows
        // no scroll effects.
        webView.setVerticalScrollbarOverlay(true);
        webView.setVerticalScrollBarEnabled(false);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        
        // Append WebView
        RelativeLayout.LayoutParams params =
            new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The WebView fills the layout with no margins.
        params.setMargins(0, 0, 0, 0);
        addView(webView, params);
    }

    private static boolean isIconListUrl(String url) {
        // Only the path is compared, so the host and the query, such as frame_id, do not matter.
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        if (uri == null) {
            return false;
        }
        return "/_xpromo_show_iconlist".equals(uri.getPath());
    }

    /**
     * Same path-only test as isIconListUrl, for the click path.
     */
    private static boolean isClickUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        if (uri == null) {
            return false;
        }
        return "/_xpromo_click_ad".equals(uri.getPath());
    }

    private static boolean isDataUrl(String url) {
        if (url == null) {
            // A null URL counts as a data page, so refreshAd takes the back-navigation branch when
            // the WebView reports no URL.
            return true;
        }
        return url.startsWith("data:text/html;");
    }

    @Override
    public void refreshAd() {
        // The work is posted to the main looper, so refreshAd may be called from any thread that
        // can reach this view.
        Handler h = new Handler(webView.getContext().getMainLooper());
        h.post(new Runnable() {

            @Override
            public void run() {
                // Nothing happens while the view is not shown, so refreshes are skipped while it
                // is hidden.
                if (isShown() && AdIconListView.this.webView != null) {
                    AdLog.verbose("RalnevanAdIconListView",
                            "reloading ad:" + AdIconListView.this.webView.getUrl());
                    if (isDataUrl(AdIconListView.this.webView.getUrl())
                            || isClickUrl(AdIconListView.this.webView.getUrl())) {
                        WebBackForwardList backForwardList = AdIconListView.this.webView.copyBackForwardList();
                        int currentIndex = backForwardList.getCurrentIndex();
                        int steps = 1;
                        // steps counts how far back to go, skipping data and click pages. With
                        // history [icon list, click, data] and current index 2, steps 1 finds the
                        // click page and continues, and steps 2 finds the icon list and stops, so
                        // the WebView goes back 2. If every earlier entry is skipped, the loop
                        // ends with steps equal to currentIndex plus one.
                        for (; steps <= currentIndex; ++steps) {
                            WebHistoryItem item = backForwardList.getItemAtIndex(currentIndex - steps);
                            if (item == null) {
                                break;
                            }
                            String url = item.getUrl();
                            if (!isDataUrl(url) && !isClickUrl(url)) {
                                break;
                            }
                        }
                        AdLog.verbose("RalnevanAdIconListView", "goBackOrForward(-" + steps + ")");
                        AdIconListView.this.webView.goBackOrForward(-steps);
                        AdIconListView.this.loading = true;
                    } else if (isIconListUrl(AdIconListView.this.webView.getUrl())) {
                        AdLog.verbose("RalnevanAdIconListView", "reloading...");
                        // Already on the icon list page, so it is simply reloaded; any other page
                        // is left alone.
                        AdIconListView.this.webView.reload();
                        AdIconListView.this.loading = true;
                    } else {
                        AdLog.verbose("RalnevanAdIconListView", "dont reload.");
                    }
                }
            }

        });
    }

    /**
     * Passes the lifecycle call to the WebView only on API 11 and above.
     */
    public void onResume() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            webView.onResume();
        }
    }

    /**
     * Mirrors onResume: the WebView is paused only on API 11 and above.
     */
    public void onPause() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            webView.onPause();
        }
    }
}
