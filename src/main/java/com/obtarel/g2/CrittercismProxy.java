/*
 * Static wrappers that forward a username, a single key-value metadata pair and breadcrumb text to
 * the Crittercism SDK; the metadata is sent only if wrapping it in a JSON object succeeds.
 */
package com.obtarel.g2;

import com.crittercism.app.Crittercism;

import org.json.JSONException;
import org.json.JSONObject;

public class CrittercismProxy {
	protected static final String TAG = Crittercism.class.getSimpleName();

	public static void SetUsername(String _username) {
		Crittercism.setUsername(_username);
	}
	
	public static void SetMetadata(String _key, String _value) {
		JSONObject object = new JSONObject();
		try {
			object.put(_key, _value);
		} catch (JSONException ex) {
			return;
		}
		Crittercism.setMetadata(object);
	}
	
	public static void LeaveBreadcrumb(String _result) {
		Crittercism.leaveBreadcrumb(_result);
	}
}
