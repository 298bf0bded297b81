/*
 * Presents the ad wall web page in a full-screen dialog tied to a frame id. The constructor builds
 * an OfferwallView and an AdWebViewClient. That client's listener lets it read and set this
 * dialog's ready flag, show the loading indicator, swap in an error page and reach the
 * leave-application listener. Each show call builds the wall URL from the SDK base URL and the
 * frame id and loads it before the dialog appears. Refreshing, from the container or from
 * refreshAd, goes through reloadWall, which steps back past error pages or reloads the wall page
 * itself.
 */
package com.ralnevan.android.ad;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ralnevan.android.ad.util.AdLog;
import com.ralnevan.android.ad.util.AdResources;
import com.ralnevan.android.ad.view.web.AdChromeClient;
import com.ralnevan.android.ad.view.web.OfferwallView;
import com.ralnevan.android.ad.web.AdWebViewClient;

import unnamed.AdSdk;

/**
 * {@link AdWall} is a dialog that presents the ad wall page in a web view.
 */
public class AdWall extends Dialog implements AdWebViewUi {

    private AdUi.FrameId frameId;
    private OfferwallView webContainer;
    private AdWebViewClient webViewClient;
    private AdChromeClient webChromeClient;

    private AdUi.OnLeaveApplicationListener leaveApplicationListener;

    private boolean reloading;
    private boolean ready;
    /**
     * The last real page URL seen before an error page replaced it; reloadWall writes it to the
     * debug log when stepping back.
     */
    private String lastUrl;

    /**
     * AdWall constructor.
     *
     * @param context the {@link Activity} from which this AdWall is created.
     */
    public AdWall(Activity context) {
        this(context, FrameId.A);
    }

    /**
     * AdWall constructor.
     *
     * @param activity the {@link Activity} from which this AdWall is created.
     * @param frameId associated with this AdWall.
     */
    public AdWall(Activity activity, FrameId frameId) {
        super(activity, OfferwallView.getDialogTheme(activity));
        setOwnerActivity(activity);
        setFrameId(frameId);

        // If no owner activity is available, the constructor stops here and webContainer stays
        // null.
        activity = getOwnerActivity();
        if (activity == null) {
            AdLog.error("AdWallDialog", "Failed to initialize RalnevanAdWall due to an internal error.");
            return;
        }

        webContainer = new OfferwallView(activity) {

            @Override public void onRefresh() {
                // The custom refresh is tried first; the container's default refresh runs only
                // when reloadWall declines, for example on a page that is neither the wall nor an
                // error page.
                if (!reloadWall(AdWall.this)) {
                    super.onRefresh();
                }
            }
        };
        webContainer.setDismissListener(new OfferwallView.OfferwallDismissListener() {
            @Override
            public void onDismiss() {
                AdWall.this.dismiss();
            }
        });

        webViewClient = new AdWebViewClient(webContainer.getWebView(), new AdWebViewClient.AdWebViewListener() {

            @Override public void onLoadStarted() {
                reloading = true;
            }

            @Override public void setReady(boolean ready) {
                AdWall.this.ready = ready;
            }

            @Override public boolean isReady() {
                return ready;
            }

            @Override public void onCancel() {
                AdWall.this.cancel();
            }

            @Override public OnLeaveApplicationListener getOnLeaveApplicationListener() {
                return leaveApplicationListener;
            }

            @Override public OnReceiveAdListener getOnReceiveAdListener() {
                // The wall has no receive-ad callback of its own, so the client always gets null
                // here.
                return null;
            }

            @Override public AdUi getAdUi() {
                return AdWall.this;
            }

            @Override public void showErrorPage(WebView view) {
                // lastUrl is updated only from a real page, so a second error shown on top of an
                // error page keeps the earlier address.
                if (!isDataUrl(view.getUrl())) {
                    lastUrl = view.getUrl();
                }
                view.loadData(AdResources.getErrorHtml(view.getContext()), "text/html; charset=utf-8", "UTF-8");
            }

            @Override public void onPageError(WebView view) {
                showErrorPage(view);
            }

            @Override public void showLoading() {
                webContainer.showLoading();
            }

            @Override public void hideLoading() {
                webContainer.hideLoading();
            }

            @Override public Activity getActivity() {
                return AdWall.this.getOwnerActivity();
            }

            @Override
            public void setControlsVisible(boolean nav) {
                if (webContainer != null) {
                    webContainer.setBackEnabled(nav);
                }
            }
        });

        webContainer.getWebView().setWebViewClient(webViewClient);
        webChromeClient = new AdChromeClient();
        webContainer.getWebView().setWebChromeClient(webChromeClient);
        AdLog.info("AdWallDialog", "mwebviewclient init");
        setContentView(webContainer, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

    }

    @Override
    public void setFrameId(FrameId frameId) {
        this.frameId = frameId;
    }

    @Override
    public FrameId getFrameId() {
        return this.frameId;
    }

    @Override
    public void show() {
        AdSdk config = AdSdk.initialize(getOwnerActivity());
        if (config != null) {
            config.setCurrentContext(getOwnerActivity());

            // An INVALID frame is replaced by FrameId.A, with a warning, before it is used in the
            // URL.
            if (this.frameId == FrameId.INVALID) {
                AdLog.warn("AdWallDialog", "FrameId is not valid value.  It was replaced with FrameId.A.  Please call AdWall(Context,FrameId) or AdWall.setFrameId() before AdWall.loadAd().");
                this.frameId = FrameId.A;
            }

            Uri.Builder builder = Uri.parse(AdSdk.initialize(getOwnerActivity()).hostConfig.getBaseUrl()).buildUpon();
            // frame_id carries the enum ordinal, so reordering FrameId constants changes the value
            // sent to the server.
            builder.path("/_xpromo_show_wall").appendQueryParameter("frame_id",
                    String.valueOf(this.frameId.ordinal()));
            String url = builder.build().toString();

            // Every show reloads the wall page and resets ready, so state from an earlier
            // display does not carry over.
            webViewClient.loadAdUrl(url);
            reloading = true;
            ready = false;
        }
        // The dialog is shown even when the config is null, in which case no page is loaded.
        super.show();
    }

    /**
     * Registers a callback to be invoked when a user leaves the application.
     *
     * @param listener The callback that will run
     */
    public void setOnLeaveApplicationListener(AdUi.OnLeaveApplicationListener listener) {
        leaveApplicationListener = listener;
    }

    /* (non-Javadoc)
     * @see Dialog#onCreate(Bundle)
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);
    }

    /* (non-Javadoc)
     * @see Dialog#dispatchKeyEvent(KeyEvent)
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // The web container sees each key first while the dialog is showing; only keys it does not
        // consume reach the dialog's default handling.
        if (isShowing()) {
            if(webContainer.dispatchKeyEvent(event)) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private static boolean isDataUrl(String url) {
        // A null URL also counts as a data page, so a web view that has loaded nothing yet is
        // handled like an error page.
        return (url == null) || url.startsWith("data:text/html;");
    }

    /**
     * Call this from your Activity's
     * {@link android.app.Activity#onResume() Activity.onResume()}.
     */
    public void onResume() {
        // WebView.onResume() (and WebView.onPause() below) are only available
        // from API 11 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webContainer.getWebView().onResume();
        }
    }

    /**
     * Call this from your Activity's {@link android.app.Activity#onPause() Activity.onPause()}.
     */
    public void onPause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webContainer.getWebView().onPause();
        }
    }

    static boolean reloadWall(AdWall wall) {
        if (wall.webContainer != null) {
            AdLog.debug("AdWallDialog", "reloading ad:" + wall.webContainer.getWebView().getUrl());
            // When an error page, or no page, is showing, history is walked back to the nearest
            // entry that is not a data URL instead of reloading the error page.
            if (AdWall.isDataUrl(wall.webContainer.getWebView().getUrl())) {
                AdLog.debug("AdWallDialog", "go back to:" + wall.lastUrl);
                WebBackForwardList backForwardList = wall.webContainer.getWebView().copyBackForwardList();
                int currentIndex = backForwardList.getCurrentIndex();
                int i;
                // i counts steps back from the current entry. Example: history [wall, error,
                // error] with current index 2. At i=1 index 1 is a data URL, so the loop
                // continues; at i=2 index 0 is the wall, so it breaks, giving goBackOrForward(-2).
                for (i = 1 ; i <= currentIndex ; i++) {
                    WebHistoryItem item = backForwardList.getItemAtIndex(currentIndex - i);
                    if (item == null) {
                        break;
                    }
                    if (!AdWall.isDataUrl(item.getUrl())) {
                        break;
                    }
                }
                AdLog.debug("AdWallDialog", "goBackOrForward(-" + i + ")");
                wall.webContainer.getWebView().goBackOrForward(-i);
                wall.reloading = true;
                return true;
            }
            //we refresh only when the ad is our ad wall page(show_wall)
            String url = wall.webContainer.getWebView().getUrl();
            boolean isAdWall = false;
            if (url != null) {
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    // Only the path is compared, so query parameters such as frame_id do not
                    // affect whether the page counts as the wall.
                    isAdWall = "/_xpromo_show_wall".equals(uri.getPath());
                }
            }
            if (isAdWall) {
                AdLog.debug("AdWallDialog", "reloading...");
                wall.webContainer.getWebView().reload();
                wall.reloading = true;
                return true;
            } else {
                AdLog.debug("AdWallDialog", "dont reload.");
            }
        }
        return false;
    }

    @Override
    public void refreshAd() {
        // WebView must be used from the UI thread, so the reload is posted to the owner activity,
        // and it is skipped if the dialog is no longer showing when it runs.
        getOwnerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AdWall.this.isShowing()) {
                    AdWall.reloadWall(AdWall.this);
                }
            }
        });
    }
}
