/*
 * Builds the JSON body for a push notification to a list of player IDs and posts it to
 * /v1/fcm_push_notification with method code 1, so the callback receives the server's response.
 * The recipient array is validated first, and a rejected array yields INVALID_ARGUMENT before any
 * JSON is built. Optional fields are added only when given: Integers when non-null, strings when
 * non-null and non-empty. Any JSON failure, including unparsable iosExtra, is reported as "Can't
 * make JSON." and nothing is sent.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FcmPushApi {
    public static void sendFcmPush(int[] recipientPlayerIds, String message, Integer timeToLive, String category, Integer badge, String sound, String mediaAttachment, String messageTitle, String collapseKey, String icon, String channelId, String iosExtra, ResponseCallback callback) {
        try {
            // The validator signals rejection by IllegalArgumentException, turned here into
            // INVALID_ARGUMENT.
            ArgumentValidator.requireNonEmptyInts(recipientPlayerIds);
        } catch (IllegalArgumentException e) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        String url = "/v1/fcm_push_notification";
        JSONObject body = new JSONObject();
        try {
            JSONArray jsonRecipientIds = new JSONArray();
            // IDs keep their order and duplicates are kept, e.g. {5, 5, 9} becomes [5,5,9].
            for (int i = 0; i < recipientPlayerIds.length; i++) {
                jsonRecipientIds.put(recipientPlayerIds[i]);
            }
            body.put("recipient_ids", jsonRecipientIds);
            body.put("message", message);
            // Only null omits the key; zero is still sent, e.g. timeToLive 0 gives
            // "time_to_live":0.
            if (timeToLive != null) {
                body.put("time_to_live", timeToLive);
            }
            if (category != null) {
                // An empty string counts as absent, e.g. category "" adds no key; the same rule
                // holds for every string field below.
                if (category.length() > 0) {
                    body.put("category", category);
                }
            }
            if (badge != null) {
                body.put("badge", badge);
            }
            if (sound != null) {
                if (sound.length() > 0) {
                    body.put("sound", sound);
                }
            }
            if (mediaAttachment != null) {
                if (mediaAttachment.length() > 0) {
                    body.put("media_attachment", mediaAttachment);
                }
            }
            if (messageTitle != null) {
                if (messageTitle.length() > 0) {
                    body.put("message_title", messageTitle);
                }
            }
            if (collapseKey != null) {
                if (collapseKey.length() > 0) {
                    body.put("collapse_key", collapseKey);
                }
            }
            if (icon != null) {
                if (icon.length() > 0) {
                    body.put("icon", icon);
                }
            }
            if (channelId != null) {
                if (channelId.length() > 0) {
                    body.put("channel_id", channelId);
                }
            }
            if (iosExtra != null) {
                if (iosExtra.length() > 0) {
                    // iosExtra must be JSON object text and is nested under "extras", e.g.
                    // "{\"k\":1}" gives "extras":{"k":1}; array or malformed text throws
                    // JSONException.
                    body.put("extras", new JSONObject(iosExtra));
                }
            }
        } catch (JSONException e) {
            ErrorReporter.respondWithMessage(callback, "Can't make JSON.");
            return;
        }
        SakashoRequest request = new SakashoRequest();
        request.url = url;
        request.httpMethod = 1;
        request.requestBody = new CookedRequestBody(body.toString());
        request.send(new CookedResponseDelegate(callback));
    }
}
