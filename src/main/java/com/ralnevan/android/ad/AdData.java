/*
 * Holds one ad entry as AdDataLoader builds it from a promotion.get response. Display fields such
 * as title, description, icon URL and size, index and frame have public getters. The adId, adType,
 * campaignId and trackingId accessors that AdClickEvent reads are protected. toString renders
 * every field except the icon size as JSON.
 */
package com.ralnevan.android.ad;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad entry loaded by {@link AdDataLoader}. Instances are created inside the SDK only.
 * */
public class AdData {
	private  String adId, adType, campaignId, description, iconUrl, title, trackingId;
	private AdUi.FrameId frameId;
	/**
	 * index is copied from the entry's own index value in the response, not from its position in
	 * the entry list.
	 */
	private int iconWidth, iconHeight, index;
	public String getIconUrl(){ return iconUrl; }
	/**
	 * Builds a new Size on every call; Size is an inner class, so it needs this AdData instance to
	 * exist.
	 */
	public Size getIconSize(){ return new Size(iconWidth, iconHeight); }
	public String getTitle(){ return title; }
	public String getDescription(){ return description; }
	public int getIndex(){ return index; }
	public AdUi.FrameId getFrameId(){ return frameId; }
	/**
	 * AdDataLoader passes null for trackingId and the fixed type iconBanner, so AdClickEvent
	 * leaves trackingId out of its click parameters.
	 */
	protected AdData(String adId, String adType, String campaignId, String description, AdUi.FrameId frameId, String iconUrl, int iconWidth, int iconHeight, int index, String title, String trackingId){
		this.adId 		 = adId;
		this.adType  	 = adType;
		this.campaignId  = campaignId;
		this.description = description;
		this.frameId 	 = frameId;
		this.iconUrl 	 = iconUrl;
		this.iconWidth   = iconWidth;
		this.iconHeight  = iconHeight;
		this.index 		 = index;
		this.title 		 = title;
		this.trackingId	 = trackingId; // Tracking ID
	}
	protected String getAdId(){ return adId; }
	protected void setAdId(String adId){ this.adId = adId; }
	protected String getAdType(){ return adType; }
	protected void setAdType(String adType){ this.adType = adType; }
	protected String getCampaignId(){ return campaignId; }
	protected void setCampaignId(String campaignId){ this.campaignId = campaignId; }
	protected void setDescription(String description){ this.description = description; }
	protected void setFrameId(AdUi.FrameId frameId){ this.frameId = frameId; }
	protected void setIconUrl(String iconUrl){ this.iconUrl = iconUrl; }
	protected void setIndex(int index){ this.index = index; }
	protected void setTitle(String title){ this.title = title; }
	protected String getTrackingId() { return trackingId; } // Tracking ID
	protected void setTrackingId(String trackingId) { this.trackingId = trackingId; } // Tracking ID	
	/**
	 * putOpt drops keys whose value is null, so unset string fields are missing from the output
	 * while the int index is always present.
	 */
	@Override public String toString(){
		JSONObject adData = new JSONObject();
		try{
			adData.putOpt("title", title);
			adData.putOpt("description", description);
			adData.putOpt("iconUrl", iconUrl);
			adData.putOpt("index", index);
			// The frame is written as its enum ordinal, the same number AdDataLoader sends in its
			// frameId request array.
			adData.putOpt("frameId", frameId.ordinal());
			adData.putOpt("adId", adId);
			adData.putOpt("adType", adType);
			adData.putOpt("campaignId", campaignId);
			adData.putOpt("trackingId", trackingId); // Tracking ID
		}catch(JSONException e){ e.printStackTrace(); }
		return adData.toString();
	}
	
	/**
	 * Icon size of an ad.
	 * */
	public class Size {
		private int width;
		private int height;	
		protected Size(int width, int height) {
			this.width  = width;
			this.height = height;
		}	
		public int getWidth(){ return this.width; }
		public int getHeight(){ return this.height; }
		
	}

}
