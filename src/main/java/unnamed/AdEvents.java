/*
 * Forwards ad and analytics events from the game to AdEventReporterHelper. Each event method looks
 * up the current activity through SakashoSystem and quietly returns when there is none, derives
 * the user id from the player id, loads the flat JSON payload into a fresh helper, sends one event
 * and then asks the helper to resend its queued events. A payload that fails to parse does not
 * stop the event; it goes out without a payload. sendDuid instead initializes AdSdk and answers
 * its callback with the device id wrapped in JSON.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;

import com.ralnevan.android.ad.AdEventReporterHelper;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry points for the device id and ad events. Every event method builds a new AdEventReporterHelper
 * for each call.
 */
public class AdEvents {
    private AdEvents() {
    }


    /**
     * DUIDを送信します。
     *
     * @param callback コールバック
     */
    public static void sendDuid(ResponseCallback callback) {
        // Without an activity there is no application context for AdSdk, so the callback gets
        // INTERNAL_ERROR and nothing else runs.
        final Activity activity = SakashoSystem.getActivity();
        if (activity == null) {
            ErrorReporter.respondWithCode(
                    callback,
                    ErrorCode.INTERNAL_ERROR,
                    "Can't get activity");
            return;
        }

        // initialize returns the cached instance after its first success, and null whenever the
        // config could not be read, validated or decrypted.
        final AdSdk sdk = AdSdk.initialize(activity.getApplicationContext());
        if (sdk == null) {
            ErrorReporter.respondWithCode(
                    callback,
                    ErrorCode.INTERNAL_ERROR,
                    "Can't initialize ad-platform");
            return;
        }

        // The device id is ClientInfo's install id, stored on the instance during initialize.
        final String duid = sdk.deviceId;

        final JSONObject json = new JSONObject();
        try {
            // With the org.json put used here, a null duid removes the key rather than storing it,
            // so the body becomes an empty object.
            json.put("duid", duid);
        } catch (final JSONException e) {
            ErrorReporter.respondWithCode(
                    callback,
                    ErrorCode.INTERNAL_ERROR,
                    "Can't make json");
            return;
        }

        // Success is reported as status 200 with no headers. The body is the UTF-8 JSON text
        // {"duid": ...}.
        callback.onResponse(HttpURLConnection.HTTP_OK, new HttpHeader[0], ByteUtils.toUtf8Bytes(json.toString()));
    }

    /**
     * ユーザーIDを取得します。
     * @return ユーザーIDを返します。
     */
    private static String getUserId() {
        // Ids of zero or below become an empty string, and that is what AdEventReporterHelper receives as
        // the user id.
        final int playerId = SakashoRequest.getPlayerId();
        if (playerId > 0) {
            return String.valueOf(playerId);
        } else {
            return "";
        }
    }

    /**
     * JsonObjectパースします
     * @param payload パース対象のjson関連文字列
     * @param sender AdEventReporterHelperの実装
     * @return パースに成功したらtrue, それ以外はfalse;パラメーター無しは失敗しない
     */
    private static boolean parsePayload(String payload, AdEventReporterHelper sender) {
        // payload must not be null, since its length is read outside the try; an empty string
        // means no parameters and leaves the sender untouched.
        if (payload.length() == 0) {
            // parameterless is OK
            return true;
        }

        try {
            final JSONObject obj = new JSONObject(payload);
            // An empty object such as {} counts as a failure, unlike the empty string.
            if (obj.length() == 0) {
                return false;
            }
            final HashMap<String, String> hash = new HashMap<String, String>();
            final Iterator keys = obj.keys();
            while (keys.hasNext()) {
                final String key = (String) keys.next();
                String val = null;

                // String以外の値は許可しない
                final Object unknown = obj.get(key);
                if (unknown instanceof String) {
                    val = JsonFieldReader.getStringOrNull(obj, key);
                } else {
                    throw new IllegalArgumentException("value is not String");
                }
                hash.put(key, val);
            }

            // Reached only when every value is a string: {"k":"v","x":"y"} gives a map of k to v
            // and x to y.
            sender.setPayload(hash);
            return true;
        } catch (Exception e) {
            new StringBuilder("Can't parse payloadJson.").append(e.getMessage());
        }
        return false;
    }

    public static void sendStartEvent(String payloadJson) {
        AdEventReporterHelper.setLaunchUrl(payloadJson);
    }

    public static void sendStopEvent(String payloadJson) {
        AdEventReporterHelper.setLaunchUrl(payloadJson);
    }

    public static void sendLaunchEvent(String payload) {
        final Activity activity = SakashoSystem.getActivity();
        if (activity == null) {
            return;
        }

        final String userId = getUserId();

        // A new helper per call, so a payload set for one event never carries into the next.
        final AdEventReporterHelper sender = new AdEventReporterHelper(activity, userId);

        // A failed parse does not stop the event; it is sent with no payload.
        if (!parsePayload(payload, sender)) {
            SakashoSystem.isDebugLogEnabled();
        }

        sender.sendLaunchEvent();

        // Queued events are retried on the same helper only after the new event has been sent.
        sender.tryToResendQueuedEvents();
    }

    public static void sendLaunchEventNoTracking(String payload) {
        final Activity activity = SakashoSystem.getActivity();
        if (activity == null) {
            return;
        }

        final String userId = getUserId();

        final AdEventReporterHelper sender = new AdEventReporterHelper(activity, userId);

        if (!parsePayload(payload, sender)) {
            SakashoSystem.isDebugLogEnabled();
        }

        new StringBuilder("SakashoAd.sendLaunchEventWithoutBrowserTracking: userId: ").append(userId)
                .append(", payload").append(payload);
        sender.sendLaunchEventWithoutBrowserTracking();

        sender.tryToResendQueuedEvents();
    }

    public static void sendLaunchEventWithFox(String payload) {
        final Activity activity = SakashoSystem.getActivity();
        if (activity == null) {
            return;
        }

        final String userId = getUserId();

        final AdEventReporterHelper sender = new AdEventReporterHelper(activity, userId);

        if (!parsePayload(payload, sender)) {
            SakashoSystem.isDebugLogEnabled();
        }

        // Creates the Fox manager on this sender before FoxLaunchEventSender receives the sender
        // through the loader callback.
        sender.newFoxAdManager();

        // UserIdLoader.load calls the callback before it returns, so whatever FoxLaunchEventSender does
        // runs before finish().
        UserIdLoader.load(new FoxLaunchEventSender(sender));

        sender.tryToResendQueuedEvents();
    }

    public static void sendResumeEvent(String payload) {
        final Activity activity = SakashoSystem.getActivity();
        if (activity == null) {
            return;
        }

        final String userId = getUserId();

        final AdEventReporterHelper sender = new AdEventReporterHelper(activity, userId);
        if (!parsePayload(payload, sender)) {
            SakashoSystem.isDebugLogEnabled();
        }

        sender.sendResumeEvent();

        sender.tryToResendQueuedEvents();
    }

    public static void sendResumeEventWithFox(String payload) {
        final Activity activity = SakashoSystem.getActivity();
        if (activity == null) {
            return;
        }

        final String userId = getUserId();

        final AdEventReporterHelper sender = new AdEventReporterHelper(activity, userId);

        if (!parsePayload(payload, sender)) {
            SakashoSystem.isDebugLogEnabled();
        }

        // Read before the resume event is sent and passed as the sole argument to
        // sendReengagementConversion.
        Intent intent = activity.getIntent();
        sender.sendResumeEvent();

        try {
            // The method is looked up by name at run time; when newFoxAdManager returns null the
            // call is skipped, and any exception from the lookup or the invocation is swallowed,
            // leaving just the resume event.
            final Object sdk = sender.newFoxAdManager();
            if (sdk != null) {
                // リフレクションでAdManager.sendReengagementConversionを呼び出す
                final Class klass = Class.forName("jp.appAdForce.android.AdManager");
                final Method method = klass.getMethod(
                        "sendReengagementConversion", Intent.class);
                method.invoke(sdk, new Object[]{intent});
            }
        } catch (Exception e) {
        }

        sender.tryToResendQueuedEvents();
    }

    public static void sendAnalyticsEvent(String eventId, String payload) {
        final Activity activity = SakashoSystem.getActivity();
        if (activity == null) {
            return;
        }

        final String userId = getUserId();

        final AdEventReporterHelper sender = new AdEventReporterHelper(activity, userId);

        if (!parsePayload(payload, sender)) {
            SakashoSystem.isDebugLogEnabled();
        }

        new StringBuilder("SakashoAd.sendAnalyticsEvent: userId: ").append(userId).append(", eventId: ").append(eventId)
                .append(", payload").append(payload);

        try {
            // An IllegalArgumentException for this event id leads to one retry under the fixed
            // fallback name.
            sender.sendAnalyticsEvent(eventId);
        } catch (final IllegalArgumentException e) {
            // 送信できない場合はフォールバックイベントを送信
            new StringBuilder("SakashoAd.sendAnalyticsEvent: can't send. try send fallback event: ")
                    .append(e.getMessage());
            try {
                // フォールバックイベント名を【SAKASHO_FALLBACK_EVENT】とする
                sender.sendAnalyticsEvent("SAKASHO_FALLBACK_EVENT");
            } catch (IllegalArgumentException second) {
                new StringBuilder("SakashoAd.sendAnalyticsEvent: can't send fallback event: ").append(e.getMessage());
                // When the fallback also fails, the method returns here and queued events are not
                // retried in this call.
                return;
            }
        }

        sender.tryToResendQueuedEvents();
    }
}
