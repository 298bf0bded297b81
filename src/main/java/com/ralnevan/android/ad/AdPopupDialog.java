package com.ralnevan.android.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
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
 * AdPopUpView shows popup for window.
 * 
 */
public class AdPopupDialog extends Dialog implements AdWebViewUi {
	/*
	 * Popup size in dp as {width, height} for portrait; the two values are
	 * swapped in landscape.
	 */
	private static float[] popupSizeDp = { 250, 250 };

	private WebView webView;
	private RelativeLayout container;
	private AdReadyWebViewClient adClient;
	private AdChromeClient chromeClient;
	private AdUi.OnLeaveApplicationListener leaveListener;
	private AdUi.OnReceiveAdListener receiveAdListener;
	private boolean ready;
	private boolean reloadPending;
	private boolean loadRequested;
	private FrameId frameId;
	private String trackingId;

	/**
	 * Constructs a new AdPopupDialog instance with FrameId.A. 
	 * @param activity The Activity that this AdPopupDialog will be associated with
	 */
	public AdPopupDialog(Activity activity) {
		super(activity, getThemeForContext(activity));
		setOwnerActivity(activity);
		setupWebView();
		setFrameId(FrameId.A);
	}

	/**
	 * Constructs a new AdPopupDialog instance with the specified FrameId.
	 * @param activity The Activity that this AdPopupDialog will be associated with
	 * @param frameId Identifies the Ad frame.
	 */
	public AdPopupDialog(Activity activity, FrameId frameId) {
		super(activity, getThemeForContext(activity));
		setOwnerActivity(activity);
		setupWebView();
		setFrameId(frameId);
	}
	
	/**
	 * Sets the FrameId for this view.
	 * @param frameId Identifies the Ad frame.
	 */
	@Override
	public void setFrameId(FrameId frameId) {
		this.frameId = frameId;
	}
		
	/**
	 * Sets the tracking Id that will be passed as a parameter 
	 * while loading the advertisement.
	 */
	public void setTrackingId(String trackingId) {
		this.trackingId = trackingId;
	}
	
	/**
	 * Gets the Id for this view
	 * @return The FrameId identifying the Ad view.
	 */
	@Override
	public FrameId getFrameId() {
		return frameId;
	}
	
	/**
	 * Gets the tracking Id for this view 
	 * that will be passed as a parameter while loading the advertisement.
	 */
	public String getTrackingId() {
		return trackingId;
	}
	
	/**
	 * Returns whether the AdPopupDialog is ready to be shown or not.
	 * 
	 * @return true (AdPopupDialog is ready to be shown) or false (AdPopupDialog is NOT ready to be shown)
	 */
	public boolean isReady() {
		return ready;
	}
	
	/**
	 * Loads an ad for this AdPopupDialog.  If an error occurs, {@link AdUi.OnReceiveAdListener#onFailedToReceiveAd(AdUi, AdError)} 
	 * will be called.  If no error occurs, {@link AdUi.OnReceiveAdListener#onReceiveAd(AdUi)} will be called.  You 
	 * must call loadAd() before calling {@link #show()} for the first time.
	 */
	public void loadAd() {
		AdInitializer
				.initialize(webView.getContext(), new AdInitializer.AdInitCallback() {
					@Override
					public void onInitialized() {
						// Set before the load starts so that the wrapping listener forwards
						// exactly one result for this request.
						loadRequested = true;
						final AdSdk config = AdSdk.initialize(webView
								.getContext());
						// A missing config is reported as INTERNAL_ERROR when a listener is set.
						if (config == null) {
							if (receiveAdListener != null) {
								receiveAdListener.onFailedToReceiveAd(
												AdPopupDialog.this,
												new AdError(
																AdError.ErrorType.INTERNAL_ERROR));
							}
						} else {
							config.getInitializer().initialize(webView.getContext());
							if (frameId == FrameId.INVALID) {
								AdLog
										.warn(
												"AdPopUpDialog",
												"FrameId is not valid value.  It was replaced with FrameId.A.  Please call AdPopupDialog(Context,FrameId) or AdPopupDialog.setFrameId() before AdPopupDialog.loadAd().");
								frameId = FrameId.A;
							}
							Uri.Builder url = Uri.parse(
									AdSdk.initialize(webView.getContext())
											.hostConfig.getBaseUrl())
									.buildUpon();
							url.path("/_xpromo_show_popup").appendQueryParameter("frame_id",
									String.valueOf(frameId.ordinal()));
							if (trackingId != null) {
								url.appendQueryParameter("tracking_id", trackingId);
							}
							adClient.loadAdUrl(url.build().toString());
							// ready stays false until the web client calls setReady. Until then,
							// show() refuses to open the dialog.
							reloadPending = true;
							ready = false;
						}
					}
				});
	}
	
	/**
	 * Makes the AdPopupDialog visible.  If isReady() returns false, the
	 * dialog is not shown and the listener is told of an invalid request.
	 */
	@Override
	public void show() {
		if (isReady()) {
			super.show();
		} else {
			AdLog.error("AdPopUpDialog",
					"Could not show the Dialog. Did you call loadAd() first?");
			if (receiveAdListener != null) {
				receiveAdListener.onFailedToReceiveAd(this,
						new AdError(AdError.ErrorType.INVALID_REQUEST));
			}
		}
	}
	
	public void setOnLeaveApplicationListener(
			OnLeaveApplicationListener listener) {
		leaveListener = listener;
	}
	
	/**
	 * Sets the {@link AdUi.OnReceiveAdListener} that will be notified if an ad is loaded 
	 * or fails to load when {@link #loadAd() loadAd()} is called.
	 */
	public void setOnReceiveAdListener(final OnReceiveAdListener listener) {
		if (listener == null) {
			receiveAdListener = null;
		} else {
			// The wrapper forwards at most one success or failure per loadAd call. Results from
			// refreshAd or later page loads are dropped until loadAd sets loadRequested again.
			receiveAdListener = new OnReceiveAdListener() {

				OnReceiveAdListener delegate = listener;

				@Override
				public void onFailedToReceiveAd(AdUi view, AdError error) {
					if (loadRequested) {
						delegate.onFailedToReceiveAd(view, error);
						loadRequested = false;
					}
				}

				@Override
				public void onReceiveAd(AdUi view) {
					if (loadRequested) {
						delegate.onReceiveAd(view);
						loadRequested = false;
					}
				}
			};
		}
	}
	
	public void stopLoading() {
		adClient.cancelLoading();
		// Clears the pending flag so that a cancelled load is not treated as in progress.
		reloadPending = false;
	}

	/**
	 * Sizes the popup from popupSizeDp and the screen density and centers it
	 * on a translucent background.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Display display = getWindow().getWindowManager()
				.getDefaultDisplay();
		final DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		final float scale = metrics.density;
		final int width = metrics.widthPixels;
		final int height = metrics.heightPixels;
		// Portrait (width < height) uses popupSizeDp as {width, height}; landscape swaps the two.
		float windowWidthInDp = width < height ? popupSizeDp[0] : popupSizeDp[1];
		float windowHeightInDp = width < height ? popupSizeDp[1] : popupSizeDp[0];
		if (windowWidthInDp > 0) {
			// dp to pixels, rounded. 250 dp at density 1.5 gives 375.5, which becomes 375 px.
			// Values of zero or below are passed through unchanged, so -1 still means
			// MATCH_PARENT.
			windowWidthInDp = (windowWidthInDp * scale) + 0.5f;
		}
		if (windowHeightInDp > 0) {
			windowHeightInDp = (windowHeightInDp * scale) + 0.5f;
		}

		container = new RelativeLayout(getContext());
		container.setGravity(Gravity.CENTER);
		// ARGB color: black at alpha 0x99, about 60% opaque, behind the centered popup.
		container.setBackgroundColor(0x99000000);
		addContentView(container, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int) windowWidthInDp, (int) windowHeightInDp);
		params.setMargins(0, 0, 0, 0);
		webView.setLayoutParams(params);
		container.addView(webView);

		AdLog.debug("AdPopUpDialog", "Icon & Text, targeted Pop-up("
				+ (int) windowWidthInDp + " x " + (int) windowHeightInDp + ")");
		setCanceledOnTouchOutside(false);
	}

	/**
	 * Uses a fullscreen theme only when the parent window is fullscreen, so the status bar is not
	 * hidden for a non-fullscreen parent. A non-Activity context or a null window keeps the
	 * fullscreen default.
	 */
	private static int getThemeForContext(Context context) {
		int theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;

		try {
			Activity activity = (Activity) context;
			if (activity.getWindow() == null) {
				AdLog.warn("AdPopUpDialog", "Parent activity is not visible.");
			} else {
				boolean isFullscreen = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
				if (isFullscreen) {
					AdLog.debug("AdPopUpDialog", "The parent of Dialog is fullscreen.");
				} else {
					AdLog.debug("AdPopUpDialog", "The parent of Dialog is not fullscreen.");
					theme = android.R.style.Theme_Translucent_NoTitleBar;
				}
			}
		} catch (ClassCastException e) {
			AdLog.warn("AdPopUpDialog", "Received context is not a activity.", e);
		}

		return theme;
	}

	private void setupWebView() {
		webView = new AdWebView(getOwnerActivity());
		webView.setBackgroundColor(Color.TRANSPARENT);
		// setLayerType is only available for API >= 11
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}

		adClient = new AdReadyWebViewClient(webView,
				new AdReadyWebViewClient.AdWebViewCallbacks() {
					@Override
					public void onLoadStarted() {
						reloadPending = true;
					}

					@Override
					public void setReady(boolean success) {
						ready = success;
					}

					@Override
					public boolean isReady() {
						return ready;
					}

					@Override
					public void onCancel() {
						cancel();
					}

					@Override
					public OnLeaveApplicationListener getOnLeaveApplicationListener() {
						return leaveListener;
					}

					@Override
					public OnReceiveAdListener getOnReceiveAdListener() {
						return receiveAdListener;
					}

					@Override
					public AdUi getAdUi() {
						return AdPopupDialog.this;
					}

					@Override
					public void showErrorPage(WebView webView) {
						// The same localized string is passed as both the message and the second
						// argument of buildErrorPage.
						String errorMessage = AdResources.getString(webView.getContext(),"ralnevan_ad_could_not_display_advertisement");
						webView
								.loadData(
										AdResources
												.buildErrorPage(
														errorMessage,
														AdResources
																.getString(webView
																		.getContext(),
																		"ralnevan_ad_could_not_display_advertisement"),
														true),
										"text/html; charset=utf-8", "UTF-8");
					}

					@Override
					public void onPageError(WebView webView) {
						showErrorPage(webView);
					}

				}) {

			@Override
			public void onPageFinished(WebView view, String url) {
				// This replaces the client's onPageFinished without calling super. If the popup
				// page finishes loading before the client has marked the dialog ready, the error
				// page is shown instead.
				if (!AdPopupDialog.this.isReady() && isPopupUrl(url)) {
					loadErrorPage(view);
				}
			}
		};
		webView.setWebViewClient(adClient);
		chromeClient = new AdChromeClient();
		webView.setWebChromeClient(chromeClient);
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return event.getAction() == MotionEvent.ACTION_MOVE;
			}
		});
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.clearFocus();
		webView.setFocusable(false);
		webView.setSelected(false);
		webView.getSettings().setLightTouchEnabled(false);
		webView.setOnTouchListener(null);
		webView.getSettings().setSupportZoom(false);
	}

	/**
	 * Matches only when the path equals the popup path exactly. Query parameters are ignored and a
	 * null URL never matches.
	 */
	private static boolean isPopupUrl(String url) {
		boolean requested = false;
		if (url != null) {
			Uri uri = Uri.parse(url);
			if (uri != null) {
				requested = "/_xpromo_show_popup".equals(uri.getPath());
			}
		}
		return requested;
	}

	/**
	 * A null URL counts as a data page, so an empty web view steps back through history instead of
	 * reloading.
	 */
	private static boolean isDataUrl(String url) {
		if (url == null)
			return true;
		return url.startsWith("data:text/html;");
	}

	/**
	 * Reloads the current advertisement onto the AdPopUpDialog.  Nothing will occur if AdPopupDialog is 
	 * not being shown.
	 */
	@Override
	public void refreshAd() {
		getOwnerActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isShowing()) {
					return;
				}
				if (webView != null) {
					AdLog.verbose("AdPopUpDialog", "reloading ad:" + webView.getUrl());
					if (isDataUrl(webView.getUrl())) {
						WebBackForwardList items = webView
								.copyBackForwardList();
						// Counts the data pages behind the current one. For history [popup, data,
						// data] at index 2, i becomes 2 and goBackOrForward(-2) returns to the
						// popup.
						int index = items.getCurrentIndex();
						int i = 1;
						while (i <= index) {
							WebHistoryItem item = items
									.getItemAtIndex(index - i);
							if (item != null && isDataUrl(item.getUrl())) {
								i++;
							} else {
								break;
							}
						}
						AdLog.verbose("AdPopUpDialog", "goBackOrForward(-" + i + ")");
						webView.goBackOrForward(-i);
						reloadPending = true;
					} else if (isPopupUrl(webView.getUrl())) {
						AdLog.verbose("AdPopUpDialog", "reloading...");
						webView.reload();
						reloadPending = true;
					} else {
						AdLog.verbose("AdPopUpDialog", "dont reload.");
					}
				}
			}
		});
	}

    /**
     * Integrators must call this method from their activity's
     * {@link Activity#onResume() onResume()}
     */
    public void onResume() {
       // need to call these explicitly for API >= 11
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // WebView.onResume is only called on API 11 and higher.
            webView.onResume();
        }
    }
    
    /**
     * Integrators must call this method from their activity's
     * {@link Activity#onPause() onPause()}
     */
    public void onPause() {
       // need to call these explicitly for API >= 11
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onPause();
        }
    }
}
