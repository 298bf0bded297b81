/*
 * Builds the lookup address for a deferred deeplink and reads the deeplink from the JSON reply.
 * The address is built from the listener's app id, ad id and unique id plus the expiry given to
 * the constructor.
 */
package jp.evtelin.ads.sdk.request;

import jp.jalnelin.tracking.core.AdManager2;
import jp.valroto.sdk.DeviceUtils;
import jp.valroto.sdk.json.JsonRequest;
import jp.valroto.sdk.log.Logger;

import org.json.JSONObject;

public final class DeferredDeeplinkRequest extends JsonRequest {
	
	private AdManager2 listener;
	private final long expireTime;

	public DeferredDeeplinkRequest(long expireTime, AdManager2 listener) {
		this.expireTime = expireTime;
		this.listener = listener;
	}

	@Override
	public Object parseJson(JSONObject json) {
		// Returns an empty string when the reply has no "deeplink" key, so callers get a String
		// rather than null.
		return json.optString("deeplink", "");
	}

	@Override
	public String compute() {
		// DeviceUtils.format fills {0} to {3} in array order, and the numeric app id and expiry
		// are turned into text first.
		String params = DeviceUtils
				.format("/v1/deferred?_app={0}&_adid={1}&_xuniq={2}&_expire={3}",
						new String[] {String.valueOf(listener.appId), listener.adId, listener.uniqueId, String.valueOf(expireTime)});
		String url = "https://deferred.tracker.example/ad" + params;
		Logger.debug();
		return url;
	}
}
