/*
 * Shows an offerwall web page in a dialog tied to an Activity. The constructor builds an
 * OfferwallView and an AdWebViewClient whose listener reads and writes this dialog's ready and
 * loading flags, lastUrl and leave listener. show() waits for AdInitializer, loads the URL built
 * by getLoadUrl from the SDK base URL, frame id and optional tracking id, and then shows the
 * dialog. A refresh, from the container or from refreshAd, steps back past error data pages or
 * reloads the offerwall page. getNumberOfAds asks the server for the ad count over JSON-RPC and
 * reports through PromotionCountCallback.
 */
package com.ralnevan.android.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ralnevan.android.ad.core.AdInitializer;
import com.ralnevan.android.ad.web.AdWebViewClient;
import com.ralnevan.android.ad.view.web.AdChromeClient;
import com.ralnevan.android.ad.view.web.OfferwallView;
import com.ralnevan.android.ad.util.AdLog;
import com.ralnevan.android.ad.util.AdResources;

import org.json.JSONException;
import org.json.JSONObject;

import jp.obtarel.sakasho.core.http2.JsonResponseHandler;
import jp.obtarel.sakasho.core.http2.OAuthClient;
import unnamed.AdSdk;
import unnamed.ApiException;
import unnamed.ApiRequestFactory;

/**
 * Dialog that shows the offerwall in a web view.
 */

public class AdOfferwall extends Dialog implements AdWebViewUi {

	private static final String TAG = "AdOfferWallDialog";
	private AdWebViewClient adWebViewClient;
	private AdChromeClient chromeClient;
	private OfferwallView webContainer;
	/**
	 * Written by the web view client through its listener; show() resets it to false before each
	 * new load.
	 */
	private boolean ready;
	/**
	 * Set to true whenever a load, reload or history step starts, whether from the client, show()
	 * or a refresh.
	 */
	private boolean loading;
	private OnLeaveApplicationListener leaveListener;
	private FrameId frameId;
	private String trackingId;
	/**
	 * Last real page URL seen before the error page replaced it; refresh only logs it and
	 * navigates using the web history instead.
	 */
	private String lastUrl;

	/**
	 * Receives the result of getNumberOfAds: the server's count, or an AdError.
	 */
	public interface OnGetNumberOfAdsComplete {
		void onSuccess(int number);

		void onError(AdError error);
	}

	/**
	 * Constructs a new instance with FrameId.A.
	 * @param activity The Activity that this AdOfferwall will be associated with
	 */
	public AdOfferwall(Activity activity) {
		this(activity, FrameId.A);
	}

	/**
	 * Constructs a new instance with the specified frame ID.
	 * @param activity The Activity that this AdOfferwall will be associated with
	 * @param frameId Identifies the Ad frame.
	 */
	public AdOfferwall(Activity activity, FrameId frameId) {
		// The dialog theme comes from OfferwallView so the window matches the container's styling.
		super(activity, OfferwallView.getDialogTheme(activity));
		setOwnerActivity(activity);
		setFrameId(frameId);
		final Activity owner = getOwnerActivity();
		// When there is no owner Activity, no container or client is created and only an error is
		// logged.
		if (owner != null) {
			webContainer = new OfferwallView(owner) {
				// Reloads the ad when possible, otherwise falls back to the default behaviour.
				@Override
				public final void onRefresh() {
					boolean handled = false;
					if (webContainer != null) {
						AdLog.verbose(TAG, "reloading ad:"
								+ webContainer.getWebView().getUrl());
						// A null URL also counts as a data page, so a blank or error state is
						// treated like the error page.
						if (isDataUrl(webContainer.getWebView().getUrl())) {
							AdLog.verbose(TAG, "go back to:" + lastUrl);
							WebBackForwardList items = webContainer.getWebView()
									.copyBackForwardList();
							// Walks back over consecutive data pages. Example: history [offerwall,
							// error, error] with current index 2: the entry at 1 is data so i
							// becomes 2, the entry at 0 is not, so goBackOrForward(-2) lands on
							// the offerwall.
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
							AdLog.verbose(TAG, "goBackOrForward(-" + i + ")");
							webContainer.getWebView().goBackOrForward(-i);
							loading = true;
							handled = true;
						} else {
							final String baseUrl = webContainer.getWebView().getUrl();
							boolean requested = false;
							if (baseUrl != null) {
								Uri url = Uri.parse(baseUrl);
								if (url != null) {
									// Only the offerwall page itself is reloaded; pages the user
									// opened from it are left alone.
									requested = "/_xpromo_show_offerwall"
											.equals(url.getPath());
								}
							}
							if (requested) {
								AdLog.verbose(TAG, "reloading...");
								webContainer.getWebView().reload();
								loading = true;
								handled = true;
							} else {
								AdLog.verbose(TAG, "dont reload.");
							}
						}
					}
					// Anything not handled above falls back to the container's default refresh.
					if (!handled) {
						super.onRefresh();
					}
				}
			};
			webContainer
					.setDismissListener(new OfferwallView.OfferwallDismissListener() {
						@Override
						public final void onDismiss() {
							dismiss();
						}
					});
			// The listener bridges the client to this dialog's state, its owner Activity and the
			// container's loading and controls UI.
			adWebViewClient = new AdWebViewClient(webContainer.getWebView(),
					new AdWebViewClient.AdWebViewListener() {

						@Override
						public void onLoadStarted() {
							loading = true;
						}

						@Override
						public void setReady(boolean ready) {
							// show() resets the ready state to false.
							AdOfferwall.this.ready = ready;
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
							// The offerwall reports no receive-ad events, so the client gets no
							// listener.
							return null;
						}

						@Override
						public AdUi getAdUi() {
							return AdOfferwall.this;
						}

						@Override
						public void showErrorPage(WebView webView) {
							// Saves the URL only if the current page is not already a data page,
							// so a second error does not replace lastUrl with the error page.
							if (!isDataUrl(webView.getUrl())) {
								lastUrl = webView.getUrl();
							}
							webView
									.loadData(
											AdResources
													.getErrorHtml(webView.getContext()),
											"text/html; charset=utf-8",
											"UTF-8");
						}

						@Override
						public void onPageError(WebView webView) {
							showErrorPage(webView);
						}

						@Override
						public void showLoading() {
							webContainer.showLoading();
						}

						@Override
						public void hideLoading() {
							webContainer.hideLoading();
						}

						@Override
						public Activity getActivity() {
							return getOwnerActivity();
						}

						@Override
						public void setControlsVisible(boolean visible) {
							if (webContainer != null) {
								webContainer.setControlsVisible(visible);
							}
						}
					});
			// The client is created around this container's web view and then installed on it, so
			// that client handles every later load.
			webContainer.getWebView().setWebViewClient(adWebViewClient);
			chromeClient = new AdChromeClient();
			webContainer.getWebView().setWebChromeClient(chromeClient);
			AdLog.debug(TAG, "mwebviewclient init");
			// The container fills the dialog.
			setContentView(webContainer, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		} else {
			AdLog.error(TAG,
					"Failed to initialize RalnevanAdOfferwall due to an internal error.");
		}
	}

	/**
	 * Sets the ID for this view.
	 * @param frameId Identifies the Ad frame.
	 */
	@Override
	public void setFrameId(FrameId frameId) {
		this.frameId = frameId;
	}
		
	/**
	 * Sets tracking ID, that will pass as parameter while loading the
	 * advertisement.
	 */
	public void setTrackingId(String trackingId) {
		this.trackingId = trackingId;
	}	

	/**
	 * Gets the ID for this view
	 * 
	 * @return The ID for identifying the Offerwall view.
	 */
	@Override
	public FrameId getFrameId() {
		return frameId;
	}
	
	/**
	 * Get the tracking ID for this view
	 *
	 * @return The tracking ID, that will pass as parameter while loading the
	 * advertisement.
	 */
	public String getTrackingId() {
		return trackingId;
	}
	
	/**
	 * Loads the offerwall and shows the dialog once the SDK is initialized.
	 */
	@Override
	public void show() {
		// super.show() runs inside the init callback, so the dialog appears only after
		// initialization; if the SDK config is null, the dialog still shows but nothing is loaded.
		AdInitializer.initialize(getOwnerActivity(),
				new AdInitializer.AdInitCallback() {
					@Override
					public void onInitialized() {
						final AdSdk config = AdSdk
								.initialize(getOwnerActivity());
						if (config != null) {
							config.getInitializer().initialize(getOwnerActivity());
							adWebViewClient.loadAdUrl(getLoadUrl(getOwnerActivity()));
							loading = true;
							ready = false;
						}
						AdOfferwall.super.show();
					}
				});
	}

	public void setOnLeaveApplicationListener(
			OnLeaveApplicationListener listener) {
		leaveListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCanceledOnTouchOutside(false);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// While showing, key events go to the container first, and the dialog only handles those
		// the container does not consume.
		if (isShowing() && webContainer.dispatchKeyEvent(event)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Builds the offerwall URL: the base URL's path is replaced by "/_xpromo_show_offerwall",
	 * frame_id is the FrameId's ordinal and tracking_id is added only when set.
	 */
	private String getLoadUrl(Context context) {
		// An INVALID frame id is replaced with A and stored, so the warning is logged only once.
		if (frameId == FrameId.INVALID) {
			AdLog
					.warn(
							TAG,
							"FrameId is not valid value.  It was replaced with FrameId.A.  Please call AdOfferwall(Context,FrameId) or AdOfferwall.setFrameId() before AdOfferwall.loadAd().");
			frameId = FrameId.A;
		}
		Uri.Builder url = Uri.parse(
				AdSdk.initialize(context).hostConfig.getBaseUrl())
				.buildUpon();
		url.path("/_xpromo_show_offerwall")
				.appendQueryParameter("frame_id",
					String.valueOf(frameId.ordinal()));
		if (trackingId != null) {
			url.appendQueryParameter("tracking_id", trackingId);
		}
		return url.build().toString();
	}

	/**
	 * Error pages are loaded with loadData as "text/html; charset=utf-8", so their URL starts with
	 * this prefix.
	 */
	private boolean isDataUrl(String url) {
		if (url == null)
			return true;
		return url.startsWith("data:text/html;");
	}

	@Override
	public void refreshAd() {
		// Runs the same steps as the container's onRefresh on the UI thread, but does nothing
		// while the dialog is hidden and has no default fallback.
		getOwnerActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!isShowing()) {
					return;
				}
				if (webContainer != null) {
					AdLog.verbose(TAG, "reloading ad:" + webContainer.getWebView().getUrl());
					if (isDataUrl(webContainer.getWebView().getUrl())) {
						AdLog.verbose(TAG, "go back to:" + lastUrl);
						WebBackForwardList items = webContainer.getWebView()
								.copyBackForwardList();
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
						AdLog.verbose(TAG, "goBackOrForward(-" + i + ")");
						webContainer.getWebView().goBackOrForward(-i);
						loading = true;
					} else {
						final String baseUrl = webContainer.getWebView().getUrl();
						boolean requested = false;
						if (baseUrl != null) {
							Uri url = Uri.parse(baseUrl);
							if (url != null) {
								requested = "/_xpromo_show_offerwall"
										.equals(url.getPath());
							}
						}
						if (requested) {
							AdLog.verbose(TAG, "reloading...");
							webContainer.getWebView().reload();
							loading = true;
						} else {
							AdLog.verbose(TAG, "dont reload.");
						}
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
			// The web view only gets its own pause and resume calls on API 11 and above; this
			// needs the container, so it fails if the constructor found no owner Activity.
			webContainer.getWebView().onResume();
		}
	}

	/**
	 * Integrators must call this method from their activity's
	 * {@link Activity#onPause() onPause()}
	 */
	public void onPause() {
		// need to call these explicitly for API >= 11
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webContainer.getWebView().onPause();
		}
	}

	/**
	 * Get the number of ads available
	 * 
	 * @param callback
	 *            The callback object to notify
	 */
	public void getNumberOfAds(OnGetNumberOfAdsComplete callback) {
		// Each failure path before a server response, such as a null config, JSON building or
		// ApiException, reports INTERNAL_ERROR to the callback.
		try {
			AdSdk config = AdSdk.initialize(getOwnerActivity());
			if (config == null) {
				callback.onError(new AdError(AdError.ErrorType.INTERNAL_ERROR));
				return;
			}
			OAuthClient httpClient = ApiRequestFactory.create(getOwnerActivity());
			JSONObject data = new JSONObject();
			try {
				data.put("appId", config.appId);
				data.put("duid", config.deviceId);
				data.put("deviceType", "androidNative");
				data.put("adType", "offerWall");
				data.put("analytics", AnalyticsEvent.createBaseJson(getContext()));

				// The request is sent here, and the answer reaches the caller's callback later
				// through PromotionCountCallback.
				httpClient.sendJsonRpc("promotionCount.get", data,
						new PromotionCountCallback(callback));
			} catch (JSONException e) {
				callback
						.onError(new AdError(AdError.ErrorType.INTERNAL_ERROR));
			}
		} catch (ApiException e) {
			callback.onError(new AdError(AdError.ErrorType.INTERNAL_ERROR));
		}
	}

	/**
	 * Turns the JSON-RPC reply into a call on the caller's OnGetNumberOfAdsComplete.
	 */
	private final class PromotionCountCallback extends JsonResponseHandler {
		private OnGetNumberOfAdsComplete callback = null;

		PromotionCountCallback(OnGetNumberOfAdsComplete callback) {
			super();
			this.callback = callback;
		}

		@Override
		public final void onUnexpectedObject(JSONObject json) {
			// A reply object without an integer "count" is reported as INTERNAL_ERROR instead of a
			// count.
			try {
				final int count = json.getInt("count");
				callback.onSuccess(count);
			} catch (JSONException e) {
				callback
						.onError(new AdError(AdError.ErrorType.INTERNAL_ERROR));
			}
		}

		@Override
		public final void onFailure(Throwable e, String errText) {
			// Transport failures become NETWORK_ERROR. Errors returned by the API keep their
			// error in onResult.
			callback.onError(new AdError(AdError.ErrorType.NETWORK_ERROR));
		}
	
		/**
		 * An error returned by the API is wrapped in the public AdError type so the caller sees
		 * the server's failure.
		 */
		@Override
		public final void onResult(unnamed.AdError failure, JSONObject json) {
			callback.onError(new AdError(failure));			
		}
	}
}
