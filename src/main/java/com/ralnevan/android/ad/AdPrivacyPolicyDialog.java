/*
 * Shows the ad privacy policy page full-screen in a web view inside a dialog. The constructor does
 * all the setup. It builds an OfferwallView and attaches a web view client whose ad hooks do
 * nothing; that client only drives the loading indicator, the back control and the error page. It
 * then loads the policy URL built from the SDK's base URL. When the page opens an external URL,
 * the leave-application listener is told, and the host activity must forward onResume and onPause
 * so the web view pauses and resumes with it.
 */
package com.ralnevan.android.ad;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ralnevan.android.ad.c.a.OfferwallWebViewClient;
import com.ralnevan.android.ad.util.AdLog;
import com.ralnevan.android.ad.util.AdResources;
import com.ralnevan.android.ad.view.web.AdChromeClient;
import com.ralnevan.android.ad.view.web.OfferwallView;

import unnamed.AdSdk;
import unnamed.ApiException;

/**
 * Dialog for displaying the privacy policy.
 */
public class AdPrivacyPolicyDialog extends Dialog {

    /**
     * Read only when the page opens an external URL, so it may be set after construction and still
     * take effect.
     */
    private OnLeaveApplicationListener leaveApplicationListener;
    private OfferwallView webContainer;
    private WebViewClient webViewClient;
    private AdChromeClient webChromeClient;

    /**
     * Called when a user leaves the application from this dialog.
     */
    public interface OnLeaveApplicationListener {
        void onLeaveApplication(AdPrivacyPolicyDialog dialog);
    }

    /**
     * Constructor for the privacy policy dialog.
     * 
     * @param context The activity from which this dialog is created.
     */
    public AdPrivacyPolicyDialog(Activity context) {
        // The theme comes from OfferwallView, the same source AdWall uses for its dialog theme.
        super(context, OfferwallView.getDialogTheme(context));
        this.setOwnerActivity(context);
        // The owner is read back here; if it is null the else branch only logs, and webContainer
        // and both clients stay unset.
        Activity activity = getOwnerActivity();
        if (activity != null) {
            // Without a config nothing is loaded, but the dialog is still built.
            AdSdk config = AdSdk.initialize(activity);
            if (config != null) {
                config.setCurrentContext(activity);
            }
            webContainer = new OfferwallView(activity);
            webContainer.setDismissListener(new OfferwallView.OfferwallDismissListener() {

                @Override
                public void onDismiss() {
                    AdPrivacyPolicyDialog.this.dismiss();
                }
            });
            webViewClient = new OfferwallWebViewClient(webContainer.getWebView()) {

                // The ad-specific hooks are left empty, so action, event, click, install, close
                // and tracking requests from the policy page are ignored.
                @Override protected void handleAction(String name) throws ApiException {}

                @Override protected void handleEvent(String name) throws ApiException {}

                @Override protected void handleAdClick(String url) throws ApiException {}

                @Override protected void handleInstall(String url) throws ApiException {}

                @Override protected void handleClose() throws ApiException {}

                @Override protected void handleTracking(String url) throws ApiException {}

                @Override protected void onLoadingStarted() {
                    AdPrivacyPolicyDialog.this.webContainer.showLoading();

                }

                @Override protected void onLoadingFinished() {
                    AdPrivacyPolicyDialog.this.webContainer.hideLoading();

                }

                @Override public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // Refreshed after each finished page, so the container's back control is
                    // enabled only while the web view has history to go back to.
                    webContainer.setBackEnabled(view.canGoBack());
                }

                @Override protected void handleExternalUrl(String url) throws ApiException {
                    // Runs the superclass handling first and only then notifies the listener, if
                    // one is registered.
                    super.handleExternalUrl(url);
                    if (leaveApplicationListener != null) {
                        leaveApplicationListener.onLeaveApplication(AdPrivacyPolicyDialog.this);
                    }
                }

                @Override public void onReceivedError(WebView view, int errorCode,
                        String description, String failingUrl) {
                    // Replaces the failed page with the error HTML from AdResources, loaded as
                    // inline data rather than from a URL.
                    view.loadData(AdResources.getErrorHtml(view.getContext()), "text/html; charset=utf-8",
                            "UTF-8");
                }

            };

            webContainer.getWebView().setWebViewClient(webViewClient);
            webChromeClient = new AdChromeClient();
            webContainer.getWebView().setWebChromeClient(webChromeClient);
            setContentView(webContainer, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            if (config != null) {
                // Uri.Builder.path replaces any path already in the base URL, so the result keeps
                // only the base scheme and host, followed by /_ad_policy and the query
                // no_javascript_dialog=1.
                Uri.Builder builder = Uri.parse(config.hostConfig.getBaseUrl()).buildUpon();
                builder.path("/_ad_policy").appendQueryParameter(
                        "no_javascript_dialog", "1");
                String url = builder.build().toString();
                webContainer.getWebView().loadUrl(url);
            }
        } else {
            AdLog.error("AdPrivacyPolicyDialog", "Failed to initialize AdPrivacyPolicyDialog due to an internal error.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside the dialog do not close it.
        setCanceledOnTouchOutside(false);
    }

    /**
     * Registers a callback to be invoked when a user leaves the application.
     * 
     * @param listener The listener to register.
     */
    public void setOnLeaveApplicationListener(OnLeaveApplicationListener listener) {
        leaveApplicationListener = listener;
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

    /**
     * {@inheritDoc}
     * 
     * @see Dialog#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // The web container sees each key first while the dialog is showing; only keys it does not
        // consume reach the dialog's default handling.
        if (isShowing() && webContainer.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

}
