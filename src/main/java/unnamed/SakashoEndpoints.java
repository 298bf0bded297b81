/*
 * Builds web page URLs that carry a server-issued temporary token. Each public request method
 * checks its arguments, reports INVALID_ARGUMENT through the callback when they fail, and
 * otherwise asks the server for a temporary token. It then joins the web base URL, the endpoint,
 * any stored locale and time zone, the token and device query parameters. The result is added to
 * the token response JSON as "url_with_token" and passed to the caller's callback. initialize must
 * run first, because it fills the static device fields and the shared query suffix. Localization
 * choices are stored as JSON in the game value store under "sss_localization" and read again on
 * every URL build.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SakashoEndpoints {
    /**
     * Device and app details captured by initialize; all four fields stay null until it runs, and
     * every URL build after it reads them.
     */
    private static String appVersion = null;
    private static String osVersion = null;
    private static String modelName = null;
    /**
     * Pre-encoded tail for requestWithToken URLs. It always starts with '&', so it can follow the
     * token parameter directly; before initialize runs, string concatenation would insert the text
     * "null" instead.
     */
    private static String appQuerySuffix = null;

    // ================================================================
    //  Initialize
    // ================================================================

    private SakashoEndpoints() {}

    /**
     * Always returns true, because nothing here reports failure. Calling it again simply replaces
     * the captured values.
     */
    public static boolean initialize(Activity activity) {
        appVersion = SakashoSystem.getAppVersionName(activity);
        osVersion = Build.VERSION.RELEASE;
        modelName = Build.MODEL;

        // For app version 1.2 on a device reporting release 14, this begins
        // "&_app_version=1.2&_os=android&_os_version=14" and ends with the encoded model name.
        appQuerySuffix = "&_app_version=" + UrlParams.urlEncode(appVersion) +
                "&_os=android" +
                "&_os_version=" + UrlParams.urlEncode(osVersion) +
                "&_model_name=" + UrlParams.urlEncode(modelName);

        return true;
    }

    // ================================================================
    //  Core: Get 3-legged token
    // ================================================================

    public static void requestTemporaryToken(final ResponseCallback callback) {
        // Single token request with no retry; the callback receives the server result unchanged.
        requestTokenWithFallback(false, callback);
    }

    /**
     * With allowGameTokenFallback false, one request goes to the temporary token path and the
     * callback is wrapped directly. With true, the error is inspected first, and one specific
     * refusal triggers a second request to the game token path.
     */
    private static void requestTokenWithFallback(final boolean allowGameTokenFallback,
                                                  final ResponseCallback callback) {
        if (allowGameTokenFallback) {
            SakashoRequest request = new SakashoRequest();
            request.url = "/v1/sss_token/temporary_token";
            request.httpMethod = 1;
            request.send(new CookedResponseDelegate(new ResponseCallback() {
                @Override
                public void onResponse(int responseCode, String eCode, byte[] json) {
                    // The code resolved from eCode and the body is used only to decide on the
                    // retry; the caller still gets the original eCode.
                    String resolvedCode = ErrorJsonBuilder.resolveErrorCode(eCode, json);
                    JSONObject errorDetail = ErrorJsonBuilder.extractErrorDetail(json);
                    String message = JsonFieldReader.optStringOr(errorDetail, "message", null);

                    // A refused 3-legged token is retried with the game token endpoint
                    if (resolvedCode.equals(ErrorCode.LOCALIZATION_SAVE_FAILED.code) &&
                            ErrorCode.TOKEN_REQUIRED.code.equals(message)) {
                        // The retry's success or error goes straight to the caller's callback, so
                        // there is at most one retry and the first refusal is never reported.
                        SakashoRequest retryRequest = new SakashoRequest();
                        retryRequest.url = "/v1/sss_token/game_temporary_token";
                        retryRequest.httpMethod = 1;
                        retryRequest.sendRaw(new CookedResponseDelegate(callback));
                    } else if (callback != null) {
                        // Forwards the eCode as received, not resolvedCode.
                        callback.onResponse(responseCode, eCode, json);
                    }
                }

                // Successful token responses pass through untouched; the caller parses them.
                @Override
                public void onResponse(int responseCode, HttpHeader[] headers, byte[] json) {
                    if (callback != null) {
                        callback.onResponse(responseCode, headers, json);
                    }
                }

                // Delegates to the caller's callback so the wrapper behaves as the caller expects,
                // and falls back to 0 when there is no callback.
                @Override
                public int getResponseCode() {
                    return callback != null ? callback.getResponseCode() : 0;
                }
            }));
            // Without this return, the plain request below would also be sent, and the callback
            // could fire twice.
            return;
        }

        SakashoRequest request = new SakashoRequest();
        request.url = "/v1/sss_token/temporary_token";
        request.httpMethod = 1;
        request.send(new CookedResponseDelegate(callback));
    }

    // ================================================================
    //  Core: Request with token obtained from 3-legged auth
    // ================================================================

    private static void requestWithToken(final String endpoint, final boolean detectGameToken,
                                          final ResponseCallback callback) {
        // detectGameToken does two things: it enables the game-token retry, and it lets the token
        // key name follow whichever token the response contains.
        requestTokenWithFallback(detectGameToken, new ResponseCallback() {
            @Override
            public void onResponse(int responseCode, HttpHeader[] headers, byte[] json) {
                String body = ByteUtils.toUtf8String(json);
                try {
                    JSONObject response = new JSONObject(body);
                    String tokenKey = "sss_temporary_token";
                    // A game-token response has no sss_temporary_token. The key then switches to
                    // game_temporary_token, and the chosen key also becomes the query parameter
                    // name.
                    if (detectGameToken && !response.has(tokenKey)) {
                        tokenKey = "game_temporary_token";
                    }
                    // Localization parameters are added before the token so that the separator
                    // check below sees any '?' they introduce.
                    String localizedEndpoint = appendLocalizationParams(endpoint);
                    // "/templates/foo" with default settings takes '?', while
                    // "/information/detail?unique_key=x", or any endpoint that gained
                    // "?locale=...", takes '&'.
                    char ch = localizedEndpoint.indexOf('?') == -1 ? '?' : '&';
                    // Example: base + "/information?locale=en&time_zone=PST" +
                    // "&sss_temporary_token=abc" + the device suffix.
                    String urlWithToken = SakashoSystem.getWebBaseUrl() + localizedEndpoint
                            + ch
                            + tokenKey + "="
                            + UrlParams.urlEncode(JsonFieldReader.getStringOrNull(response, tokenKey))
                            + appQuerySuffix;
                    // The URL is added to the parsed token response, so the caller sees the
                    // original token fields plus url_with_token.
                    response.put("url_with_token", urlWithToken);
                    if (callback != null) {
                        byte[] bytes = ByteUtils.toUtf8Bytes(response.toString());
                        callback.onResponse(responseCode, headers, bytes);
                    }
                    return;
                } catch (JSONException e) {
                    // A token body that is not valid JSON, or a failed put, reports JSON_ERROR
                    // instead of the success callback.
                    ErrorReporter.respondWithCode(callback, ErrorCode.JSON_ERROR, null);
                    return;
                }
            }

            @Override
            public void onResponse(int responseCode, String eCode, byte[] json) {
                if (callback != null) {
                    callback.onResponse(responseCode, eCode, json);
                }
            }

            @Override
            public int getResponseCode() {
                return callback != null ? callback.getResponseCode() : 0;
            }
        });
    }

    // ================================================================
    //  Template
    // ================================================================

    public static void getTemplate(final String templateName, final ResponseCallback callback) {
        try {
            // An invalid name is reported as INVALID_ARGUMENT before any network request is made.
            ArgumentValidator.requireNonEmptyString(templateName);
        } catch (IllegalArgumentException e) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        String endpoint = "/templates/" + UrlParams.urlEncode(templateName);
        // This is the only caller here that passes true, so template pages alone may fall back to
        // the game token.
        requestWithToken(endpoint, true, callback);
    }

    public static void getOriginalTemplate(final String templateName, final ResponseCallback callback) {
        try {
            ArgumentValidator.requireNonEmptyString(templateName);
        } catch (IllegalArgumentException e) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        String endpoint = "/original_templates/" + UrlParams.urlEncode(templateName);
        // Same flow as getTemplate, but the game-token fallback is off, so only
        // sss_temporary_token is used.
        requestWithToken(endpoint, false, callback);
    }

    // ================================================================
    //  Violation Report
    // ================================================================

    public static void reportViolation(final int playerId, final String playerName,
                                        final String extra, final ResponseCallback callback) {
        // Player ids of zero or below are rejected before any request is made.
        if (playerId <= 0) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder endpoint = new StringBuilder();
        // The endpoint already contains '?', so localization and token parameters are later joined
        // with '&'.
        endpoint.append("/violation_reports?offender_player_id=").append(playerId);

        // Null or empty optional values leave their parameter out entirely rather than sending it
        // empty.
        if (playerName != null && playerName.length() > 0) {
            String encoded = UrlParams.urlEncode(playerName);
            endpoint.append("&offender_player_name=").append(encoded);
        }
        if (extra != null && extra.length() > 0) {
            String encoded = UrlParams.urlEncode(extra);
            endpoint.append("&violation_content_extra=").append(encoded);
        }

        requestWithToken(endpoint.toString(), false, callback);
    }

    // ================================================================
    //  Payment
    // ================================================================

    public static void getVirtualCurrencyBalances(final int[] currencyIds,
                                                   final ResponseCallback callback) {
        try {
            // The id array must pass the non-empty check; otherwise INVALID_ARGUMENT is reported
            // and no request is sent.
            ArgumentValidator.requireNonEmptyInts(currencyIds);
        } catch (IllegalArgumentException e) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        String endpoint = "/payment/virtual_currencies/"
                + ByteUtils.join(currencyIds, ",")
                + "/balances";
        requestWithToken(endpoint, false, callback);
    }

    // ================================================================
    //  Player Saved Data
    // ================================================================

    public static void editPlayerSavedData(final String dataId, final ResponseCallback callback) {
        try {
            ArgumentValidator.requireNonEmptyString(dataId);
        } catch (IllegalArgumentException e) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        String endpoint = "/player_saved_data/" + dataId + "/edit";
        requestWithToken(endpoint, false, callback);
    }

    // ================================================================
    //  Localization
    // ================================================================

    public static void setLocalization(String locale, String timeZone, ResponseCallback callback) {
        // Only these locale and abbreviation pairs pass. A null locale throws from equals, and
        // timeZone is only evaluated once the locale has matched.
        boolean validParams = (locale.equals("ja")
                || locale.equals("en")
                || locale.equals("zh_TW")
                || locale.equals("ko"))
                && (timeZone.equals("ADT")
                || timeZone.equals("AKDT")
                || timeZone.equals("AKST")
                || timeZone.equals("AST")
                || timeZone.equals("CDT")
                || timeZone.equals("CST")
                || timeZone.equals("ChST")
                || timeZone.equals("EDT")
                || timeZone.equals("EST")
                || timeZone.equals("HADT")
                || timeZone.equals("HAST")
                || timeZone.equals("HKT")
                || timeZone.equals("HST")
                || timeZone.equals("JST")
                || timeZone.equals("KST")
                || timeZone.equals("MDT")
                || timeZone.equals("MST")
                || timeZone.equals("MDT")
                || timeZone.equals("NST")
                || timeZone.equals("PDT")
                || timeZone.equals("PST")
                || timeZone.equals("SST")
                || timeZone.equals("UTC")
                || timeZone.equals("WAKT"));
        if (!validParams) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        JSONObject settings = new JSONObject();
        try {
            settings.put("locale", locale);
            settings.put("time_zone", timeZone);
            // is_default false marks these as user choices, which appendLocalizationParams then
            // adds to every token URL.
            settings.put("is_default", false);

            // If the store rejects the write, LOCALIZATION_SAVE_FAILED is reported and no success
            // response follows.
            boolean saved = SakashoSystem.saveGameValue("sss_localization", settings.toString());
            if (!saved) {
                ErrorReporter.respondWithCode(callback, ErrorCode.LOCALIZATION_SAVE_FAILED, null);
                return;
            }
        } catch (JSONException e) {
            ErrorReporter.respondWithCode(callback, ErrorCode.JSON_ERROR, null);
        }
        // Echoes the settings as a synthetic 200 response with no headers. The callback is called
        // directly here, so it must not be null.
        callback.onResponse(HttpURLConnection.HTTP_OK, new HttpHeader[0],
                ByteUtils.toUtf8Bytes(settings.toString()));
    }

    /**
     * Served entirely from local storage, with no network request; the callback must be non-null.
     */
    public static void getLocalization(ResponseCallback callback) {
        JSONObject settings = loadLocalizationSettings();
        callback.onResponse(HttpURLConnection.HTTP_OK, new HttpHeader[0],
                ByteUtils.toUtf8Bytes(settings.toString()));
    }

    /**
     * When nothing is stored, the defaults are ja/JST with is_default true. A stored string that
     * fails to parse leaves the empty object that was created first.
     */
    private static JSONObject loadLocalizationSettings() {
        String stored = SakashoSystem.loadGameValue("sss_localization");
        JSONObject settings = new JSONObject();
        try {
            if (stored != null) {
                settings = new JSONObject(stored);
            } else {
                settings.put("locale", "ja");
                settings.put("time_zone", "JST");
                settings.put("is_default", true);
            }
        } catch (JSONException e) {
            // fall through with empty object
        }
        return settings;
    }

    private static String appendLocalizationParams(String endpoint) {
        JSONObject settings = loadLocalizationSettings();

        StringBuilder result = new StringBuilder();
        result.append(endpoint);
        // Starts as true, so an empty object or a missing is_default adds no parameters.
        boolean isDefault = true;
        try {
            isDefault = settings.getBoolean("is_default");
        } catch (JSONException e) {
        }
        // For example, settings {en, PST, is_default false} with "/information" yield
        // "/information?locale=en&time_zone=PST".
        if (!isDefault) {
            char separator = '?';
            if (endpoint.indexOf('?') != -1) {
                separator = '&';
            }
            try {
                String locale = settings.getString("locale");
                String timeZone = settings.getString("time_zone");
                // The separator is appended only after both reads succeed, so a missing field
                // leaves the endpoint unchanged.
                result.append(separator);
                result.append("locale=").append(locale);
                result.append("&time_zone=").append(timeZone);
            } catch (JSONException e) {
            }
        }
        return result.toString();
    }

    // ================================================================
    //  Other endpoints
    // ================================================================

    public static void getInformationDetail(final String uniqueKey, final ResponseCallback callback) {
        try {
            // An invalid key is reported as INVALID_ARGUMENT, and no token request is made.
            ArgumentValidator.requireNonEmptyString(uniqueKey);
        } catch (IllegalArgumentException e) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        String endpoint = "/information/detail?unique_key=" + UrlParams.urlEncode(uniqueKey);
        requestWithToken(endpoint, false, callback);
    }

    /**
     * Unlike requestWithToken, the caller supplies the locale, and the time zone is the device
     * default ID (such as "Asia/Tokyo") rather than the stored localization setting. There is no
     * game-token fallback.
     */
    public static void requestWithLocaleParams(final String endpoint, final String locale,
                                                final ResponseCallback callback) {
        requestTokenWithFallback(false, new ResponseCallback() {
            @Override
            public void onResponse(int responseCode, HttpHeader[] headers, byte[] json) {
                String body = ByteUtils.toUtf8String(json);
                try {
                    JSONObject response = new JSONObject(body);
                    String tokenKey = "sss_temporary_token";
                    String token = JsonFieldReader.getStringOrNull(response, tokenKey);
                    String timeZone = TimeZone.getDefault().getID();
                    // HashMap iteration order is unspecified, so the order of parameters in the
                    // URL may vary between runs.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("sss_temporary_token", UrlParams.urlEncode(token));
                    params.put("locale", locale);
                    params.put("time_zone", timeZone);
                    params.put("_app_version", UrlParams.urlEncode(appVersion));
                    params.put("_os", "android");
                    params.put("_os_version", UrlParams.urlEncode(osVersion));
                    params.put("_model_name", UrlParams.urlEncode(modelName));
                    StringBuffer query = new StringBuffer();
                    Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
                    Map.Entry<String, String> entry;
                    while (iterator.hasNext()) {
                        entry = iterator.next();
                        String key = entry.getKey();
                        String value = entry.getValue();
                        query.append(key + "=" + value + "&");
                    }
                    // The map always holds seven entries, so the trailing '&' removed below is
                    // always present.
                    String queryString = query.toString();
                    // drop the trailing '&'
                    queryString = queryString.substring(0, queryString.length() - 1);
                    // Same separator rule as requestWithToken: '&' when the endpoint already has a
                    // query.
                    char ch = endpoint.indexOf('?') == -1 ? '?' : '&';
                    String urlWithToken = SakashoSystem.getWebBaseUrl() + endpoint
                            + ch
                            + queryString;
                    // As in requestWithToken, the URL is added to the parsed token response before
                    // it goes to the callback.
                    response.put("url_with_token", urlWithToken);
                    if (callback != null) {
                        byte[] bytes = ByteUtils.toUtf8Bytes(response.toString());
                        callback.onResponse(responseCode, headers, bytes);
                    }
                } catch (JSONException e) {
                    ErrorReporter.respondWithCode(callback, ErrorCode.JSON_ERROR, null);
                    return;
                }
            }

            @Override
            public void onResponse(int responseCode, String eCode, byte[] json) {
                // Token errors pass straight to the caller unchanged.
                if (callback != null) {
                    callback.onResponse(responseCode, eCode, json);
                }
            }

            @Override
            public int getResponseCode() {
                return callback != null ? callback.getResponseCode() : 0;
            }
        });
    }

    /**
     * These fixed-path pages use the plain token flow with no game-token fallback, plus any stored
     * localization parameters.
     */
    public static void getInformation(ResponseCallback callback) {
        requestWithToken("/information", false, callback);
    }

    public static void getInquiries(ResponseCallback callback) {
        requestWithToken("/inquiries", false, callback);
    }

    public static void getNewOpinionForm(ResponseCallback callback) {
        requestWithToken("/opinions/new", false, callback);
    }

    public static void getPlayerSavedData(ResponseCallback callback) {
        requestWithToken("/player_saved_data", false, callback);
    }

    public static void getBbsGuildThreads(ResponseCallback callback) {
        requestWithToken("/bbs_guild_threads", false, callback);
    }

    public static void getInformationTop(ResponseCallback callback) {
        requestWithToken("/information/top", false, callback);
    }
}
