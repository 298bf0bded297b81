package com.ralnevan.android.ad;

import android.text.TextUtils;

import com.ralnevan.android.ad.util.AdLog;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for events sent to the ad server; toJson and fromJson use the same keys, so a stored event
 * can be restored with its timestamps and retry count.
 */
public class AdEvent implements Serializable{
	String eventId; ////////////////////////// Event ID
	int retryCount = 0; /////////////////// Event Retry Count
	Long originalClientTS = null; ////// Original client timestamp
	Long createdTS = null;  ///////////////// Event creation timestamp


	/**
	 * Skips id validation and leaves createdTS null, for subclasses that set their fields
	 * themselves.
	 */
	protected AdEvent() { }

	/**
	 * Constructor
	 * @param eventId eventId To be used
	 */
	public AdEvent(String eventId) {
		validateEventId( eventId);
		this.eventId = eventId;
		// createdTS is fixed at construction, so it records when the event was made, not when it
		// is sent.
		this.createdTS = System.currentTimeMillis();  /////// Create EventTimestamp
	}	

	/**
	 * Constructor restoring an event from JSON
	 * @param json
	 * @throws JSONException
	 */
	protected AdEvent(JSONObject json) throws JSONException {
		// Restored ids are not checked, so reserved ids such as "_CLICK" survive a store and
		// restore.
		fromJson(json);
	}	

	/**
	 * Event ID Getter
	 * @return Event ID
	 */
	public String getEventId() {
		return this.eventId;
	}

	public void setEventId(String eventId) {
		validateEventId( eventId );
		this.eventId = eventId;
	}
	/**
	 * Client Timestamp Getter
	 * @return Client Timestamp
	 */
	public Long getOriginalClientTS() {
		return this.originalClientTS;
	}

	public void setOriginalClientTS(Long originalClientTS) {
		this.originalClientTS = originalClientTS;
	}

	/**
	 * Event Timestamp Getter
	 * @return Event Timestamp
	 */
	public Long getCreatedTS() {
		return this.createdTS;
	}

	public void setCreatedTS(Long originalClientTS) {
		this.createdTS = originalClientTS;
	}
	/**
	 * Event Retry count Getter
	 * @return Event Retry count
	 */
	public int getRetryCount() {
		return this.retryCount;
	}

	public void setRetryCount(int count) {
		this.retryCount = count;
	}
	/**
	 * Event ID Error check
	 * @param eventId
	 */
	private static void validateEventId(String eventId) {
		// Rejects null or empty ids; ids starting with '_' are reserved for SDK events.
		if ( TextUtils.isEmpty(eventId) ) throw new IllegalArgumentException("eventId has no content.");
		if ( eventId.startsWith("_") ) throw new IllegalArgumentException("eventId which starts with '_' is reserved by SDK");
	}
	/**
	 * Restores the fields from JSON
	 * @param json
	 */
	protected void fromJson(JSONObject json) throws JSONException {
		this.eventId = json.getString("mEventId");
		this.retryCount = json.getInt("mRetryCount");
		// Timestamps are optional: toJson omits null ones, and a missing key leaves the field
		// unchanged (null for a restored event).
		try{
			this.originalClientTS = json.getLong("mOriginalClientTS");
		}catch (JSONException e) {
			AdLog.debug("AdEvent",
					"Cached mOriginalClientTS was null.");
		}
		try{
			this.createdTS = json.getLong("mCreatedTS");
		}catch (JSONException e) {
			AdLog.debug("AdEvent",
					"Cached mCreatedTS was null.");
		}
	}

	/**
	 * Stores the fields into JSON
	 * @param json
	 * @throws JSONException
	 */
	protected void toJson(JSONObject json) throws JSONException {
		json.put("mEventId", this.eventId);
		json.put("mRetryCount", this.retryCount);
		if( this.originalClientTS != null) {
			json.put("mOriginalClientTS", this.originalClientTS.longValue());
		}
		if( this.createdTS != null) {
			json.put("mCreatedTS", this.createdTS.longValue());
		}
	}
}
