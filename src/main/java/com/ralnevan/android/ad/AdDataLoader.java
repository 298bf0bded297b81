/*
 * Requests ad entries for a set of display frames and hands them back through a listener. A caller
 * configures the loader first, setting the listener, the start index and the frames in order, and
 * then calls loadAd. loadAd waits for AdInitializer before sending a promotion.get JSON-RPC
 * request, and the response handler turns the returned entry array into AdData objects. The frame
 * list is shared by both halves: its size becomes the requested count and its order decides which
 * frame each returned entry gets. When a listener is set, request-building, parsing and API
 * failures reach it through onFailedToReceiveAds.
 */
package com.ralnevan.android.ad;

import android.content.Context;

import com.ralnevan.android.ad.core.AdInitializer;
import com.ralnevan.android.ad.util.AdLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.obtarel.sakasho.core.http2.JsonResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AdSdk;
import unnamed.ApiException;
import unnamed.ApiRequestFactory;

/**
 * Loads advertisement data for display from Ralnevan Ad Service
 * 
 */
public class AdDataLoader {

	private Context mContext;
	private int mStartIndex;
	/**
	 * Kept in insertion order with duplicates allowed; index i of this list is paired with entry i
	 * of the response.
	 */
	private List<AdUi.FrameId> mFrameIds;
	private OnReceiveAdsListener mOnReceiveAdsListener;

	/**
	 * @param context
	 *            Application Context
	 * */
	public AdDataLoader(Context context) {
		mContext = context;
		mStartIndex = 1;
		mFrameIds = new ArrayList<AdUi.FrameId>();
	}

	/**
	 * Getter for start index value
	 * 
	 * @return start index value
	 * */
	public int getStartIndex() {
		return mStartIndex;
	}

	/**
	 * Setter for start index value
	 * 
	 * @param startIndex
	 *            start index value (1 by default)
	 * */
	public void setStartIndex(int startIndex) {
		// No range check is made; the value goes into the request as startIndex on the next
		// loadAd.
		this.mStartIndex = startIndex;
	}

	/**
	 * Add a FrameId to the current list. See {@link AdUi.FrameId}
	 * 
	 * @param frameId
	 *            FrameId value
	 * */
	public void addFrame(AdUi.FrameId frameId) {
		mFrameIds.add(frameId);
	}

	/**
	 * Set the OnReceiveAdsListener
	 * 
	 * @param onReceiveAdsListener
	 *            See {@link OnReceiveAdsListener}.
	 * */
	public void setOnReceiveAdListener(
			OnReceiveAdsListener onReceiveAdsListener) {
		this.mOnReceiveAdsListener = onReceiveAdsListener;
	}

	/**
	 * Loads a new ad for display
	 * */
	public void loadAd() {
		// The request is built inside the init callback, so the frames and start index are read
		// when initialization completes, not when loadAd is called.
		AdInitializer.initialize(mContext, new AdInitializer.AdInitCallback() {
			@Override
			public final void onInitialized() {
				AdSdk config = AdSdk.initialize(mContext);
				JSONObject params = new JSONObject();
				JSONArray frameIds = new JSONArray();
				for (Iterator<AdUi.FrameId> iterator = mFrameIds.iterator(); iterator
						.hasNext();) {
					AdUi.FrameId frameId = iterator.next();
					// Frames are encoded by enum ordinal; for example, two frames added with
					// ordinals 2 and 0 give [2,0] and a count of 2.
					frameIds.put(frameId.ordinal());
				}
				try {
					params.put("appId", config.appId);
					params.put("duid", config.deviceId);
					params.put("deviceType", "androidNative");
					params.put("frameId", frameIds);
					params.put("startIndex", Integer.valueOf(mStartIndex));
					params.put("adType", "data");
					params.put("count", frameIds.length());
					params.put("analytics", AnalyticsEvent.createBaseJson(mContext));
					ApiRequestFactory.create(mContext).sendJsonRpc("promotion.get",
							params, new PromotionResponseHandler());
				} catch (JSONException e) {
					if (mOnReceiveAdsListener != null) {
						mOnReceiveAdsListener
								.onFailedToReceiveAds(
										AdDataLoader.this,
										new AdError(
												AdError.ErrorType.INTERNAL_ERROR));
					} else {
						AdLog.error(AdDataLoader.class.getSimpleName(),
								"mOnReceiveAdsListener is null, cannot callback!");
					}
				} catch (ApiException e) {
					if (mOnReceiveAdsListener != null) {
						mOnReceiveAdsListener
								.onFailedToReceiveAds(
										AdDataLoader.this,
										new AdError(
												AdError.ErrorType.INTERNAL_ERROR));
					} else {
						AdLog.error(AdDataLoader.class.getSimpleName(),
								"mOnReceiveAdsListener is null, cannot callback!");
					}
				}
			}
		});
	}

	/**
	 * Listener to receive a callback on response from api promotion.get.
	 * */
	public interface OnReceiveAdsListener {
		/**
		 * 
		 * @param adDataLoader
		 *            calling {@link AdDataLoader} Object
		 * @param data
		 *            List of {@link AdData} objects
		 * */
		void onReceiveAds(AdDataLoader adDataLoader, List<AdData> data);

		/**
		 * 
		 * @param adDataLoader
		 *            calling {@link AdDataLoader} Object
		 * @param error
		 *            Object of {@link AdError}
		 * */
		void onFailedToReceiveAds(AdDataLoader adDataLoader, AdError error);
	}

	private final class PromotionResponseHandler extends
			JsonResponseHandler {

		@Override
		public final void onUnexpectedObject(JSONObject responseBody) {
			try {
				List<AdData> adDataList = new ArrayList<AdData>();
				JSONArray jsonAdDataList = responseBody.getJSONArray("entry");
				String adId = null;
				String adType = null;
				String campaignId = null;
				String description = null;
				AdUi.FrameId frameId = null;
				String iconUrl = null;
				int iconWidth = 0;
				int iconHeight = 0;
				int index = 0;
				String title = null;

				// An empty entry array means the request succeeded with nothing to show, and it is
				// reported as NO_FILL.
				if (jsonAdDataList.length() > 0) {
					for (int i = 0; i < jsonAdDataList.length(); i++) {
						JSONObject jsonAdData = jsonAdDataList.getJSONObject(i);
						JSONObject iconSize = jsonAdData
								.getJSONObject("iconSize");
						adId = jsonAdData.getString("id");
						// The type is fixed here rather than read from the response.
						adType = "iconBanner";
						campaignId = jsonAdData.getString("campaignId");
						description = jsonAdData.getString("description");
						// Entry i takes the i-th added frame: with frames [A, B], the first entry
						// gets A and the second gets B.
						frameId = mFrameIds.get(i);
						iconUrl = jsonAdData.getString("iconUrl");
						iconWidth = iconSize.getInt("width");
						iconHeight = iconSize.getInt("height");
						index = jsonAdData.getInt("index");
						title = jsonAdData.getString("title");
						adDataList
								.add(new AdData(adId, adType, campaignId,
										description, frameId, iconUrl,
										iconWidth, iconHeight, index, title,
										null));
					}
					mOnReceiveAdsListener
							.onReceiveAds(AdDataLoader.this, adDataList);
				} else {
					mOnReceiveAdsListener.onFailedToReceiveAds(
							AdDataLoader.this,
							new AdError(AdError.ErrorType.NO_FILL));
				}
			} catch (JSONException | NullPointerException e) {
				if (mOnReceiveAdsListener != null) {
					mOnReceiveAdsListener
							.onFailedToReceiveAds(
									AdDataLoader.this,
									new AdError(
											AdError.ErrorType.INTERNAL_ERROR));
				} else {
					AdLog.error("RalnevanJsonHttpResponseHandler",
							"mOnReceiveAdsListener is null, cannot callback!");
				}
			}
		}

		@Override
		public final void onResult(unnamed.AdError error, JSONObject errorBody) {
			if (mOnReceiveAdsListener != null) {
				// The AdError constructor maps the code to an ErrorType and then replaces the
				// server message with that type's fixed description, so only the numeric code
				// survives.
				mOnReceiveAdsListener.onFailedToReceiveAds(AdDataLoader.this,
						new AdError(error));
			} else {
				AdLog.error("RalnevanJsonHttpResponseHandler",
						"mOnReceiveAdsListener is null, cannot callback!");
			}
		}

	}
}
