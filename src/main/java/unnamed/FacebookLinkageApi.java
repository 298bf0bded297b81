/*
 * Links, unlinks and reads an account linkage. All three methods use the path
 * "/v1/facebook_linkage" and differ by method code: 1 to link, 3 to unlink, and none set to read.
 * Linking also turns on response caching under the name "facebook".
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLinkageApi {
    private FacebookLinkageApi() {
    }

    /**
     * The token must be a non-empty string. allowOverwrite is sent as "is_overwritable" beside it
     * as "access_token".
     */
    public static void linkFacebook(String facebookAccessToken, boolean allowOverwrite, ResponseCallback responseCallback) {
        JSONObject requestBody = new JSONObject();
        try {
            ArgumentValidator.requireNonEmptyString(facebookAccessToken);
        } catch (IllegalArgumentException e2) {
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        try {
            requestBody.put("access_token", facebookAccessToken);
            requestBody.put("is_overwritable", allowOverwrite);
        } catch (JSONException e) {
            ErrorReporter.respondWithMessage(responseCallback, "Can't create JSON");
            return;
        }
        SakashoRequest request = new SakashoRequest();
        request.url = "/v1/facebook_linkage";
        request.httpMethod = 1;
        request.requestBody = new CookedRequestBody(requestBody.toString());
        // The response is cached under the "facebook" name and passes through
        // CachedResponseCallback, which wraps the caller's callback.
        request.useCache = true;
        request.cacheName = "facebook";
        request.send(new CookedResponseDelegate(new CachedResponseCallback(responseCallback), (byte) 0));
    }

    public static void unlinkFacebook(ResponseCallback responseCallback) {
        // SocialAccountManager.INSTANCE.remove("facebook") runs before the request is built, so it
        // takes effect whether or not the server call succeeds.
        SocialAccountManager.INSTANCE.remove("facebook");
        SakashoRequest request = new SakashoRequest();
        request.url = "/v1/facebook_linkage";
        request.httpMethod = 3;
        request.send(new CookedResponseDelegate(responseCallback));
    }

    /**
     * Sends a plain read: no method code, body or cache settings are set.
     */
    public static void getFacebookLinkage(ResponseCallback responseCallback) {
        SakashoRequest request = new SakashoRequest();
        request.url = "/v1/facebook_linkage";
        request.send(new CookedResponseDelegate(responseCallback));
    }
}
