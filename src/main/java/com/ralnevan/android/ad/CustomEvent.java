package com.ralnevan.android.ad;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sub-class of {@link AdEvent}. Represents a custom ad event.
 * 
 */
@SuppressWarnings("serial")
public class CustomEvent extends AdEvent {

	/**
	 * Constructs an {@link CustomEvent} with a specific id.
	 * 
	 * @param eventId
	 *            Custom ad event id.
	 * @see AdEvent#AdEvent(String)
	 */
	public CustomEvent(String eventId) {
		// Id handling is left to AdEvent.
		super(eventId);
	}

	/**
	 * Constructs an {@link CustomEvent} with a JSONObject that contains event
	 * information.
	 * 
	 * @param json
	 *            A JSONObject contains necessary event information.
	 * @throws JSONException
	 * @see AdEvent#AdEvent(String)
	 * @see AnalyticsEvent#AnalyticsEvent(String)
	 */
	protected CustomEvent(JSONObject json) throws JSONException {
		// All state is restored by AdEvent.fromJson; this class adds no fields of its own.
		fromJson(json);
	}
}
