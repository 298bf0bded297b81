/*
 * Builds the click report for one loaded ad. The constructor fixes the reserved event id and keeps
 * the ad, and getParams combines the ad's ids, the SDK's app and device ids and the event's
 * creation time into request parameters.
 */
package com.ralnevan.android.ad;

import android.content.Context;


import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AdSdk;

/**
 * Event reported when an ad is clicked.
 */
public class AdClickEvent extends AdEvent {
	private AdData mAdData = null;
	
	public AdClickEvent(AdData adData) {
		// The placeholder passes AdEvent's id check and stamps createdTS with the current time,
		// which getParams later sends inside analytics.
		super("dummy");
		// Reserved SDK event id, set directly to bypass the '_' prefix check
		this.eventId = "_CLICK";
		this.mAdData = adData;
	}
	
	protected JSONObject getParams(Context context) throws JSONException {
		AdSdk sdk = AdSdk.initialize(context);
		JSONObject params = new JSONObject();
		params.put("adId",this.mAdData.getAdId());
		params.put("campaignId",this.mAdData.getCampaignId());
		params.put("appId",sdk.appId);
		params.put("deviceType","androidNative");
		params.put("duid",sdk.deviceId);
		params.put("adType",this.mAdData.getAdType());
		params.put("analytics",AnalyticsEvent.createBaseJsonWithTimes(context,null,getCreatedTS()));
		String trackingId = this.mAdData.getTrackingId();
		if( trackingId!= null && trackingId.length() >0 ) {
			params.put("trackingId",this.mAdData.getTrackingId()); //// Tracking ID
		}
		Integer frameIdInt = this.mAdData.getFrameId() != null ?  this.mAdData.getFrameId().ordinal() : null;
		if( frameIdInt != null ) {
			params.put("frameId",frameIdInt);
		}
		return params;
	}
		
}
