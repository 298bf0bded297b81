/*
 * Runs a browser-based Facebook OAuth flow in two steps that share the single instance's state. A
 * start method stores the caller's callback and one flag (overwritable for linking,
 * keepOtherPlayerDevices for player creation), asks the server for an authenticate URL and keeps
 * the temporary_token from the reply. A finishing method, linkFacebook or
 * createPlayerFromFacebook, later sends that token, the OAuth code hash and the stored flag, then
 * clears the token and flags. Finishing without a stored callback and token reports
 * TEMPORARY_PARAMS_NOT_FOUND. One start variant opens the URL itself; the other passes the reply,
 * minus the token, to the callback.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookLinkage {
	/**
	 * Holds the state of the one pending flow; every static method reads and writes it, so a
	 * second start call replaces the first flow's callback and flags.
	 */
	private static FacebookLinkage instance = new FacebookLinkage();
	/**
	 * Null until a start method sets it; clearTemporaryParams resets it to false rather than null.
	 */
	private Boolean overwritable;
	private Boolean keepOtherPlayerDevices;
	/**
	 * Set from the authenticate-URL reply and required by both finishing methods through
	 * hasTemporaryParams.
	 */
	private String temporaryToken;
	/**
	 * Read when each reply arrives, not when the request is sent, so replacing or clearing it
	 * before a reply redirects or drops that reply.
	 */
	private ResponseCallback callback;

	private FacebookLinkage() {
	}

	/**
	 * Link start: request_type 0, and overwritable is later sent as is_overwritable by
	 * linkFacebook.
	 */
	public static void startFacebookLink(boolean overwritable, ResponseCallback callback) {
		// Drops the cache entry that fetchLinkageStatus fills under the same name.
		SocialAccountManager.INSTANCE.remove("facebookWithBrowser");

		instance.overwritable = overwritable;
		requestAuthenticateUrl(callback, 0);
	}

	/**
	 * Sends the callback straight through CookedResponseDelegate and leaves the temporary token
	 * and flags untouched.
	 */
	public static void fetchLinkage(ResponseCallback callback) {
		SocialAccountManager.INSTANCE.remove("facebookWithBrowser");

		SakashoRequest request = new SakashoRequest();
		request.url = "/v2/facebook_linkage";
		request.httpMethod = 3;
		request.send(new CookedResponseDelegate(callback));
	}

	/**
	 * Finishing step for player creation; on success the stored callback gets its response through
	 * PlayerTokenApi.loginWithFacebookV2.
	 */
	public static void createPlayerFromFacebook(String codeHash) {
		if (!instance.hasTemporaryParams()) {
			new StringBuilder("[callCreatePlayerFromFacebookAfterOAuth] Temporary params are not exist. temporary_token: ")
				.append(instance.temporaryToken)
				.append(", codeHash: ")
				.append(codeHash)
				.append(", delegate: ")
				.append(instance.callback);
			// Reports through the stored callback and wipes token and flags, so the flow must be
			// started again.
			ErrorReporter.respondWithCode(instance.callback, ErrorCode.TEMPORARY_PARAMS_NOT_FOUND, null);
			instance.clearTemporaryParams();
			return;
		}

		JSONObject body = new JSONObject();

		try {
			body.put("temporary_token", instance.temporaryToken);
			body.put("code_hash", codeHash);
			// Value set by startCreatePlayerAuth or startCreatePlayerWithBrowser.
			body.put("keep_other_player_devices", instance.keepOtherPlayerDevices);
		} catch (JSONException e) {
			ErrorReporter.respondWithMessage(instance.callback, e.getMessage());
			return;
		}

		PlayerTokenApi.loginWithFacebookV2(body, instance.callback);
		// Cleared right after dispatch; the body is already built, so later state changes cannot
		// alter this request.
		instance.clearTemporaryParams();
	}

	/**
	 * Finishing step for linking; the reply reaches the stored callback through the wrapper below.
	 */
	public static void linkFacebook(String codeHash) {
		String url = "/v2/facebook_linkage";

		if (!instance.hasTemporaryParams()) {
			new StringBuilder("[callLinkWithFacebookAfterOAuth] Temporary params are not exist. temporary_token: ")
				.append(instance.temporaryToken)
				.append(", codeHash: ")
				.append(codeHash)
				.append(", delegate: ")
				.append(instance.callback);
			ErrorReporter.respondWithCode(instance.callback, ErrorCode.TEMPORARY_PARAMS_NOT_FOUND, null);
			instance.clearTemporaryParams();
			return;
		}

		JSONObject body = new JSONObject();

		try {
			body.put("temporary_token", instance.temporaryToken);
			body.put("code_hash", codeHash);
			// Value set by startFacebookLink or startFacebookLinkWithBrowser.
			body.put("is_overwritable", instance.overwritable);
		} catch (JSONException e) {
			ErrorReporter.respondWithMessage(instance.callback, e.getMessage());
			instance.clearTemporaryParams();
			return;
		}

		SakashoRequest request = new SakashoRequest();
		request.url = url;
		request.httpMethod = 1;
		request.requestBody = new CookedRequestBody(body.toString());
		request.send(new CookedResponseDelegate(new ResponseCallback() {
			@Override
			public final void onResponse(int httpStatusCode, HttpHeader[] responseHeaders, byte[] decryptedResponseBody) {
				if (instance.callback != null) {
					instance.callback.onResponse(httpStatusCode, responseHeaders, decryptedResponseBody);
				}
				// On success the state is cleared even when no callback is stored; the failure
				// path below clears only when one is.
				instance.clearTemporaryParams();
			}

			@Override
			public final void onResponse(int failure, String errorMessage, byte[] responseBody) {
				if (instance.callback != null) {
					instance.callback.onResponse(failure, errorMessage, responseBody);
					instance.clearTemporaryParams();
				}
			}

			@Override
			public final int getResponseCode() {
				if (instance.callback != null) {
					return instance.callback.getResponseCode();
				}
				return 0;
			}
		}));
	}

	/**
	 * After this, any finishing call reports TEMPORARY_PARAMS_NOT_FOUND, because
	 * hasTemporaryParams needs a callback.
	 */
	public static void clearCallback() {
		new StringBuilder("Call clearCallback ")
			.append(instance.callback);
		instance.clearTemporaryParams();
		instance.callback = null;
	}

	/**
	 * Player-creation start with request_type 1; unlike the other start methods it does not evict
	 * the cached linkage status.
	 */
	public static void startCreatePlayerAuth(boolean keepOtherPlayerDevices, ResponseCallback callback) {
		instance.keepOtherPlayerDevices = keepOtherPlayerDevices;
		requestAuthenticateUrl(callback, 1);
	}

	/** Fetches the authenticate URL, keeps the temporary token and opens the URL in a browser. */
	private static void requestAuthenticateUrl(ResponseCallback callback, int type) {
		// Stored before sending, so the reply handlers and the later finishing call can find it.
		instance.callback = callback;

		SakashoRequest request = new SakashoRequest();
		// Callers pass 0 for linking and 1 for player creation.
		request.url = "/v2/facebook_linkage/authenticate_url?request_type=" + type;
		request.httpMethod = 0;
		request.send(new CookedResponseDelegate(new ResponseCallback() {
			@Override
			public final void onResponse(int httpStatusCode, HttpHeader[] responseHeaders, byte[] decryptedResponseBody) {
				String responseAsText = ByteUtils.toUtf8String(decryptedResponseBody);

				try {
					JSONObject json = new JSONObject(responseAsText);
					instance.temporaryToken = JsonFieldReader.getStringOrNull(json, "temporary_token");
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(JsonFieldReader.getStringOrNull(json, "authenticate_url")));
					// The callback is not called on this path; the flow continues only when a
					// finishing method is called with the OAuth code hash.
					SakashoSystem.getActivity().startActivity(intent);
				} catch (JSONException e) {
					// A reply that is not valid JSON ends the flow with INVALID_RESPONSE.
					ErrorReporter.respondWithCode(instance.callback, ErrorCode.INVALID_RESPONSE, null);
					instance.clearTemporaryParams();
				}
			}

			@Override
			public final void onResponse(int failure, String errorMessage, byte[] responseBody) {
				if (instance.callback != null) {
					instance.callback.onResponse(failure, errorMessage, responseBody);
					instance.clearTemporaryParams();
				}
			}

			@Override
			public final int getResponseCode() {
				if (instance.callback != null) {
					return instance.callback.getResponseCode();
				}
				return 0;
			}
		}));
	}

	/**
	 * Checks only the callback and token; the flags may still be null or false.
	 */
	private Boolean hasTemporaryParams() {
		return callback != null && temporaryToken != null;
	}

	/**
	 * Leaves the callback in place; only clearCallback removes it.
	 */
	private void clearTemporaryParams() {
		temporaryToken = null;
		overwritable = false;
		keepOtherPlayerDevices = false;
	}

	/**
	 * Reads the linkage status with caching under the name facebookWithBrowser, the entry several
	 * entry points evict before they act.
	 */
	public static void fetchLinkageStatus(ResponseCallback callback) {
		SakashoRequest request = new SakashoRequest();
		request.url = "/v2/facebook_linkage";
		request.httpMethod = 0;
		request.useCache = true;
		request.cacheName = "facebookWithBrowser";
		request.send(new CookedResponseDelegate(new CachedResponseCallback(callback), (byte) 0));
	}

	/**
	 * Unlike startFacebookLink, the callback receives the authenticate-URL reply, so the caller
	 * opens the URL itself.
	 */
	public static void startFacebookLinkWithBrowser(boolean overwritable, ResponseCallback callback) {
		SocialAccountManager.INSTANCE.remove("facebookWithBrowser");

		instance.overwritable = overwritable;
		requestAuthenticateUrlWithToken(callback, 0);
	}

	public static void startCreatePlayerWithBrowser(boolean keepOtherPlayerDevices, ResponseCallback callback) {
		SocialAccountManager.INSTANCE.remove("facebookWithBrowser");

		instance.keepOtherPlayerDevices = keepOtherPlayerDevices;
		requestAuthenticateUrlWithToken(callback, 1);
	}

	/** Fetches the authenticate URL, keeps the temporary token and passes the rest of the response on. */
	private static void requestAuthenticateUrlWithToken(ResponseCallback callback, int type) {
		instance.callback = callback;

		SakashoRequest request = new SakashoRequest();
		request.url = "/v2/facebook_linkage/authenticate_url?request_type=" + type;
		request.httpMethod = 0;
		request.send(new CookedResponseDelegate(new ResponseCallback() {
			@Override
			public final void onResponse(int httpStatusCode, HttpHeader[] responseHeaders, byte[] decryptedResponseBody) {
				String responseAsText = ByteUtils.toUtf8String(decryptedResponseBody);

				try {
					JSONObject json = new JSONObject(responseAsText);
					instance.temporaryToken = JsonFieldReader.getStringOrNull(json, "temporary_token");
					// Removes the token before forwarding, so the caller gets every other field;
					// the token returns to the server only through a finishing method.
					json.remove("temporary_token");
					if (instance.callback != null) {
						// Success here keeps the token and flags for the finishing call.
						instance.callback.onResponse(httpStatusCode, responseHeaders, ByteUtils.toUtf8Bytes(json.toString()));
					}
				} catch (JSONException e) {
					ErrorReporter.respondWithCode(instance.callback, ErrorCode.INVALID_RESPONSE, null);
					instance.clearTemporaryParams();
				}
			}

			@Override
			public final void onResponse(int responseCode, String errorMessage, byte[] responseBody) {
				if (instance.callback != null) {
					instance.callback.onResponse(responseCode, errorMessage, responseBody);
					instance.clearTemporaryParams();
				}
			}

			@Override
			public final int getResponseCode() {
				if (instance.callback != null) {
					return instance.callback.getResponseCode();
				}
				return 0;
			}
		}));
	}

	/**
	 * Reports NOT_SUPPORTED to the given callback without touching the shared flow state.
	 */
	public static void notifyFailed(ResponseCallback callback) {
		ErrorReporter.respondWithCode(callback, ErrorCode.NOT_SUPPORTED, null);
	}

	/**
	 * Reports NOT_SUPPORTED as well, again leaving the shared flow state untouched.
	 */
	public static void notifyError(ResponseCallback callback) {
		ErrorReporter.respondWithCode(callback, ErrorCode.NOT_SUPPORTED, null);
	}
}
