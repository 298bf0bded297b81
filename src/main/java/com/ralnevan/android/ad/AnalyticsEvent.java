/*
 * Represents an analytics event that carries a user id, a per-event request UUID, a launch URL and
 * a map of string payload entries. buildEventJson merges these fields with app and device details
 * read from AdSdk, AdInitializer and the Context into the JSON that gets sent.
 * createBaseJsonWithTimes builds the same envelope but leaves the event-specific fields blank.
 * validateConfig runs first in both builders, so an app id or device id that is missing or blank
 * stops the build. toJson and fromJson store and restore the event's own fields under keys that
 * begin with "m", after AdEvent's fields.
 */
package com.ralnevan.android.ad;

import android.content.Context;

import com.ralnevan.android.ad.core.AdInitializer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AdSdk;
import unnamed.SdkInfo;

/**
 * Sub-class of {@link AdEvent}. Represents a custom analytics event with an optional payload information.
 */
@SuppressWarnings("serial")
public class AnalyticsEvent extends AdEvent {
	/**
	 * Starts as "", but setUserId can store null; buildEventJson then sends "" as uid.
	 */
	private String userId = "";
    /**
     * Set once per event in the public constructor, so rebuilding the JSON for the same event
     * reuses the same req_id; events restored from JSON take it from mRequestId.
     */
    private String requestId;
    private String launchUrl = "";
	/**
	 * Holds no null keys or values when filled through putPayload; fromJson replaces the whole
	 * map.
	 */
	private HashMap<String, String> payload;

	/**
	 * Called implicitly by subclass JSON constructors, which then fill every field through
	 * fromJson.
	 */
	protected AnalyticsEvent() {
	}
	
	/**
     * Constructs an {@link AnalyticsEvent} with a specific event id. Use this class to create a custom analytics
     * event. After an event was created, use putPayload() to add custom information for that event.
     * 
     * @param eventId
     *            Custom analytics event id.
     * @see AnalyticsEvent#putPayload(String, String)
     */
	public AnalyticsEvent(String eventId) {
		super(eventId);
		payload = new HashMap<String, String>();
        // Goes through an overridable method, so a subclass can supply its own id.
        requestId = generateUUID();
	}
	
	/**
     * Constructs an {@link AnalyticsEvent} with a JSONObject that contains event information.
     * 
     * @param json
     *            A JSONObject contains necessary event information.
     * @throws JSONException
     * @see AnalyticsEvent#AnalyticsEvent(String)
     * @see AnalyticsEvent#putPayload(String, String)
     */
	protected AnalyticsEvent(JSONObject json) throws JSONException {
		// Fills AdEvent's fields first and then this class's fields from the keys that toJson
		// writes.
		fromJson(json);
	}

	/**
	 * Returns user id.
	 * @return User id.
	 */
	public String getUserId() {
		return userId;
	}

	/**
     * Sets user id. Defaults to empty string if user ID is not set.
     */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
     * Adds a specific payload to an {@link AnalyticsEvent}. Payload is associated with the event.
     * 
     * @param key
     *            Key of the payload. Must not be null.
     * @param valueStr
     *            Value of the payload. Must not be null.
     */
	public void putPayload(String key, String valueStr) {
		// Both checks run before the put, so the map never holds null; a repeated key replaces its
		// earlier value.
		if (key == null) {
			throw new NullPointerException("key is null");
		} 
		if (valueStr == null) {
			throw new NullPointerException("value is null");
		}
		this.payload.put(key, valueStr);
	}

	/**
     * Gets launch URL of an event. Returns empty string if launch URL is not provided.
     * 
     */
	public String getLaunchUrl() {
		return launchUrl;
	}

	/**
     * Sets Launch URL of an event. A null URL is stored as an empty string.
     * 
     */
	public void setLaunchUrl(String launchUrl) {
		// Keeps launchUrl non-null, so launch_url is always a string.
		if (launchUrl != null) {
			this.launchUrl = launchUrl; 
		} else {
			this.launchUrl = "";
		}
		
	}
	
	/**
	 * Both timestamps are null here, so client_ts and created_ts both become the current time.
	 */
	static JSONObject createBaseJson(Context context) throws JSONException {
		return createBaseJsonWithTimes(context, null, null);
	}
	
    /**
     * Throws IllegalArgumentException from validateConfig before any field is read; req_id,
     * event_id, uid, src_type and launch_url stay "", and payload is an empty object.
     */
    static JSONObject createBaseJsonWithTimes(Context context, Long client_ts, Long created_ts) throws JSONException {	
    	validateConfig(context);

        // A missing advertising id is sent as "" rather than left out.
        String idfaStr = AdInitializer.getIdfa();
        if (idfaStr == null) {
        	idfaStr = "";        	
        }

        JSONObject eventJson = new JSONObject();

        // versionCode + "" sends the version as a string, for example 42 becomes "42".
        eventJson.put("app_ver", AdSdk.initialize(context).versionCode + ""); 
        eventJson.put("app_id", AdSdk.initialize(context).appId);
        
        eventJson.put("duid", AdSdk.initialize(context).deviceId);
        // duid and uiid both carry the same deviceId.
        eventJson.put("uiid", AdSdk.initialize(context).deviceId);
        eventJson.put("idfa", idfaStr);
        
        eventJson.put("bundle_id", context.getPackageName());
        eventJson.put("sdk_type", SdkInfo.platformSdkType);
        eventJson.put("sdk_ver", AdSdk.getSdkVersion());
        eventJson.put("carrier", AdSdk.initialize(context).carrierName);

        eventJson.put("device", AdSdk.getCpuAbi());
        eventJson.put("model", android.os.Build.MODEL);
        eventJson.put("locale", context.getResources().getConfiguration().locale.toString());
        eventJson.put("tz", TimeZone.getDefault().getID());
        eventJson.put("os", "A");
        eventJson.put("os_ver", AdSdk.getAndroidVersion());
        // The locale is lowercased and "_" becomes "-", for example en_US gives "en-us".
        eventJson.put("accept_lang", context.getResources().getConfiguration().locale.toString()
            .toLowerCase(Locale.ENGLISH).replace("_", "-"));
        eventJson.put("src_type", "");
        
        eventJson.put("req_id", "");
        eventJson.put("event_id", "");
        // "0" when readFirstLaunch returns true, otherwise "1".
        eventJson.put("launched", AdEventReporter.readFirstLaunch(context) ? "0" : "1");
        eventJson.put("uid", "");
        eventJson.put("payload", new JSONObject());
        if (client_ts != null)
        	eventJson.put("client_ts", client_ts);
        else
        	eventJson.put("client_ts", System.currentTimeMillis());
        if (created_ts != null)
        	eventJson.put("created_ts", created_ts);
        else
        	eventJson.put("created_ts", System.currentTimeMillis());
	
		eventJson.put("launch_url", "");
		
		return (eventJson);
    }
    
    /**
     * Passes null, so client_ts falls back to getCurrentTime.
     */
    final JSONObject buildDefaultEventJson(Context context) throws JSONException {
    	return (buildEventJson(context, null));
    }
    
    /**
     * Same envelope as createBaseJsonWithTimes, but with this event's id, user, request id,
     * payload and launch URL filled in; BillingEvent adds its billing keys on top of the result.
     */
    JSONObject buildEventJson(Context context, Long client_ts) throws JSONException {
    	validateConfig(context);
    	
        String idfaStr = AdInitializer.getIdfa();
        if (idfaStr == null) {
        	idfaStr = "";        	
        }

        JSONObject eventJson = new JSONObject();

        eventJson.put("app_ver", AdSdk.initialize(context).versionCode + ""); 
        eventJson.put("app_id", AdSdk.initialize(context).appId);
        
        eventJson.put("duid", AdSdk.initialize(context).deviceId);
        eventJson.put("uiid", AdSdk.initialize(context).deviceId);
        eventJson.put("idfa", idfaStr);
        
        eventJson.put("bundle_id", context.getPackageName());
        eventJson.put("sdk_type", SdkInfo.platformSdkType);
        eventJson.put("sdk_ver", AdSdk.getSdkVersion());
        eventJson.put("carrier", AdSdk.initialize(context).carrierName);
		
		eventJson.put("event_id", getEventId());

        eventJson.put("launched", AdEventReporter.readFirstLaunch(context) ? "0" : "1");
        eventJson.put("device", AdSdk.getCpuAbi());
        eventJson.put("model", android.os.Build.MODEL);
        eventJson.put("locale", context.getResources().getConfiguration().locale.toString());
        eventJson.put("tz", TimeZone.getDefault().getID());
        eventJson.put("os", "A");
        eventJson.put("os_ver", AdSdk.getAndroidVersion());
        // "PC" for subclasses that return true from isPlatformSourced, such as LaunchEvent and
        // ResumeEvent, otherwise "GC".
        eventJson.put("src_type", isPlatformSourced() ? "PC" : "GC");
        eventJson.put("uid", userId != null ? this.userId: "");
        eventJson.put("req_id", requestId);
        // Copies the payload into a nested JSON object; an empty map gives {}.
        eventJson.put("payload", mapToJson(payload));
        eventJson.put("accept_lang", context.getResources().getConfiguration().locale.toString()
                .toLowerCase(Locale.ENGLISH).replace("_", "-"));
        
        if (client_ts != null) {
        	eventJson.put("client_ts", client_ts);
        } else {
        	eventJson.put("client_ts", getCurrentTime());
        }
        
        // A created time stored on the event takes priority; otherwise the build time is used, the
        // same as client_ts.
        if (getCreatedTS() != null) {
        	eventJson.put("created_ts", getCreatedTS());
        } else {
        	eventJson.put("created_ts", getCurrentTime());
        }      

		eventJson.put("launch_url", getLaunchUrl());
	
		return (eventJson);
    }

    /**
     * Clock hook used for both timestamps, so subclasses can replace it.
     */
    protected long getCurrentTime() {
        return System.currentTimeMillis();
    }

    protected String generateUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Decides src_type; the base event reports "GC".
     */
    protected boolean isPlatformSourced() {
        return false;
    }

    private static JSONObject mapToJson(Map<String, String> payload) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> e : payload.entrySet()) {
            json.put(e.getKey(), e.getValue());
        }
        return json;
    }

    /**
     * Blank values count as missing: an appId of "  " trims to length 0 and throws.
     */
    private static void validateConfig(Context context) {
        String appId = AdSdk.initialize(context).appId;
        String duid = AdSdk.initialize(context).deviceId;
        
        if (appId == null || appId.trim().length() == 0) {
        	throw new IllegalArgumentException("AppId must no be null.");
        }
        
        if (duid == null || duid.trim().length() == 0) {
        	throw new IllegalArgumentException("Duid must not be null.");
        }
    }
    
    @Override
    protected void fromJson(JSONObject jsonObj) throws JSONException {
    	super.fromJson(jsonObj);
    	
    	// The defaults match the field initialisers; a missing mRequestId leaves requestId null,
    	// and JSONObject.put with a null value then leaves req_id out of the built JSON.
    	userId = jsonObj.optString("mUserId", "");
    	requestId = jsonObj.optString("mRequestId", null);
    	launchUrl = jsonObj.optString("mLaunchUrl","");
    	
    	// A fresh map drops any earlier entries; if mPayload is absent, the payload stays empty.
    	payload = new HashMap<String,String>();
        JSONObject jobj = jsonObj.optJSONObject("mPayload");
        if (jobj != null) {
            @SuppressWarnings("unchecked")
            Iterator<String> i = jobj.keys();
            while (i.hasNext()) {
                String key = i.next();
                String value = jobj.getString(key);
                payload.put(key, value);
            }
        }
    }
    
    @Override
    protected void toJson(JSONObject jsonObj) throws JSONException {
        // Writes AdEvent's keys first; null fields are left out, so fromJson falls back to its
        // defaults when reading them back.
        super.toJson(jsonObj);
        
        if (userId != null)
        	jsonObj.put("mUserId", userId);
        if (requestId != null)
        	jsonObj.put("mRequestId", requestId);
        if (launchUrl != null)
        	jsonObj.put("mLaunchUrl", launchUrl);
        if (payload != null) {
            JSONObject jobj = new JSONObject();
            for (String key : payload.keySet()) {
                jobj.put(key, payload.get(key));
            }
        	jsonObj.put("mPayload", jobj);
        }
    }
}
