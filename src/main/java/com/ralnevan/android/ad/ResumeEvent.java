/*
 * A fixed "_RESUME" event that reports src_type "PC", locks its event id, and can be restored from
 * its serialized JSON.
 */
package com.ralnevan.android.ad;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class ResumeEvent extends AnalyticsEvent {

	public ResumeEvent() {
		super("dummy");
		eventId = "_RESUME";
	}
	
	/**
	 * Runs the implicit no-arg super constructor, then restores every field through fromJson.
	 */
	protected ResumeEvent(JSONObject json) throws JSONException {
		fromJson(json);
	}
	
	@Override
	public void setEventId(String eventId) {
		throw new UnsupportedOperationException("Cannot change Event ID");
	}

    @Override
    protected boolean isPlatformSourced() {
        return (true);
    }	
}
