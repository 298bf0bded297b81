package com.ralnevan.android.ad.view.web;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * Full-screen container of the walls and the privacy policy: the web view, a bar below it with
 * back, reload and close, and a progress indicator over the page. Built in code.
 */
public class OfferwallView extends RelativeLayout {

    /** Hears the close button. */
    public interface OfferwallDismissListener {
        void onDismiss();
    }

    private final WebView webView;
    private final Button back;
    private final Button reload;
    private final ProgressBar progress;
    private OfferwallDismissListener dismissListener;

    public OfferwallView(Activity activity) {
        super(activity);
        webView = new AdWebView(activity);
        LinearLayout bar = new LinearLayout(activity);
        bar.setId(View.generateViewId());
        back = addButton(bar, "<", v -> {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        });
        reload = addButton(bar, "\u21bb", v -> onRefresh());
        addButton(bar, "\u00d7", v -> {
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
        });
        LayoutParams barParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        barParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(bar, barParams);

        LayoutParams webParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webParams.addRule(ABOVE, bar.getId());
        addView(webView, webParams);

        progress = new ProgressBar(activity);
        progress.setVisibility(GONE);
        LayoutParams progressParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressParams.addRule(CENTER_IN_PARENT);
        addView(progress, progressParams);
    }

    private static Button addButton(LinearLayout bar, String label, View.OnClickListener listener) {
        Button button = new Button(bar.getContext());
        button.setText(label);
        button.setContentDescription(label);
        button.setOnClickListener(listener);
        bar.addView(button, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    /** A full-screen theme without a title bar. */
    public static int getDialogTheme(Context context) {
        return android.R.style.Theme_Black_NoTitleBar_Fullscreen;
    }

    public WebView getWebView() {
        return webView;
    }

    public void setDismissListener(OfferwallDismissListener listener) {
        dismissListener = listener;
    }

    /** The reload button. */
    public void onRefresh() {
        webView.reload();
    }

    public void showLoading() {
        progress.setVisibility(VISIBLE);
    }

    public void hideLoading() {
        progress.setVisibility(GONE);
    }

    /** Shows or hides the navigation controls (back and reload); close stays. */
    public void setControlsVisible(boolean visible) {
        back.setVisibility(visible ? VISIBLE : GONE);
        reload.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setBackEnabled(boolean enabled) {
        back.setEnabled(enabled);
    }

    /** Back steps the web history when it can; else it is not taken, so the dialog closes. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (!webView.canGoBack()) {
                return false;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                webView.goBack();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
