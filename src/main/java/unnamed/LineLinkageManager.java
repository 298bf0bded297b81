/*
 * Drives account linkage and player creation with LINE through a browser-based authentication
 * step. A start call stores the caller's callback and an option flag on the single shared
 * instance, then asks the server for an authenticate URL. The reply's temporary_token is kept, and
 * the URL is either opened in a browser or returned to the caller without the token. A later
 * AfterOAuth call sends the stored token and flag, either to link the account or to log in through
 * PlayerTokenApi, and then clears the token and flags. Because all of this state lives on one
 * instance, only one flow can be in progress at a time.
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

/**
 * LINE連携を行うためのAPIをまとめたクラス
 */
public final class LineLinkageManager {

    private static LineLinkageManager instance = new LineLinkageManager();

    /**
     * Sent as is_overwritable by linkWithLineAfterOAuth. It is null until a start call sets it,
     * and false after clearTemporaryParams.
     */
    private Boolean overwritable;

    /**
     * Sent as keep_other_player_devices by createPlayerAfterOAuth, and follows the same lifecycle
     * as overwritable.
     */
    private Boolean keepOtherPlayerDevices;

    /**
     * The caller of the current flow. Each authenticate-URL request replaces it, and
     * clearTemporaryParams keeps it, so errors in a later step can still reach it.
     */
    private ResponseCallback callback;

    /**
     * Taken from the authenticate URL reply. Both AfterOAuth calls require it, together with
     * callback.
     */
    private String temporaryToken;

    /**
     * コンストラクタ
     */
    private LineLinkageManager() {
    }

    /**
     * LINE連携用の認証URLを取得し、認証ページを開く
     */
    public static void startLinkWithLine(boolean overwritable, ResponseCallback callback) {
        // The stored line social account is removed before the flow starts. request_type 0 goes
        // with the overwritable flag that linkWithLineAfterOAuth sends later.
        SocialAccountManager.INSTANCE.remove("line");
        instance.overwritable = overwritable;
        requestAuthenticateUrl(callback, 0);
    }

    /**
     * LINEID連携状態の取得を行います。
     */
    public static void getLinkage(ResponseCallback callback) {
        SocialAccountManager.INSTANCE.remove("line");
        String url = "/v1/line_linkage";

        SakashoRequest request = new SakashoRequest();
        request.url = url;
        // Unlike getLineLinkage, this first removes the stored line account and then sends
        // httpMethod 3 without the cache.
        request.httpMethod = 3;
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * 取得済みのtemporaryTokenを用いてプレイヤー作成を行う
     */
    public static void createPlayerAfterOAuth() {
        // Both the token and the callback must exist. Otherwise MISSING_TEMPORARY_PARAMS goes to
        // whatever callback is stored, and the token and flags are cleared.
        if (!instance.hasTemporaryParams()) {
            new StringBuilder("[callCreatePlayerFromLineAfterOAuth] Temporary params are not exist. temporary_token: ")
                    .append(instance.temporaryToken).append(", delegate: ").append(instance.callback);
            ErrorReporter.respondWithCode(instance.callback, ErrorCode.MISSING_TEMPORARY_PARAMS, null);
            instance.clearTemporaryParams();
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("temporary_token", instance.temporaryToken);
            // If no start call set keepOtherPlayerDevices, it is null and JSONObject.put leaves
            // the key out; after a clear, it is false.
            jsonObject.put("keep_other_player_devices", instance.keepOtherPlayerDevices);
        } catch (JSONException e) {
            ErrorReporter.respondWithMessage(instance.callback, e.getMessage());
            return;
        }

        // The request itself is made by PlayerTokenApi.loginWithLine with the stored callback, and
        // the token is cleared as soon as that call returns.
        PlayerTokenApi.loginWithLine(jsonObject, instance.callback);
        instance.clearTemporaryParams();
    }

    /**
     * 進行中の連携に必要な一時トークンとcallbackをクリアする
     */
    public static void clearCallback() {
        // Unlike clearTemporaryParams, this also drops the stored callback.
        instance.clearTemporaryParams();
        instance.callback = null;
    }

    /**
     * 取得済みのtemporaryTokenを用いてLINE連携を行う
     */
    public static void linkWithLineAfterOAuth() {
        String url = "/v1/line_linkage";

        if (!instance.hasTemporaryParams()) {
            new StringBuilder("[callLinkWithLineAfterOAuth] Temporary params are not exist. temporary_token: ")
                    .append(instance.temporaryToken).append(", delegate: ").append(instance.callback);
            ErrorReporter.respondWithCode(instance.callback, ErrorCode.MISSING_TEMPORARY_PARAMS, null);
            instance.clearTemporaryParams();
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("temporary_token", instance.temporaryToken);
            jsonObject.put("is_overwritable", instance.overwritable);
        } catch (JSONException e) {
            ErrorReporter.respondWithMessage(instance.callback, e.getMessage());
            instance.clearTemporaryParams();
            return;
        }

        SakashoRequest request = new SakashoRequest();
        request.url = url;
        request.httpMethod = 1;
        request.requestBody = new CookedRequestBody(jsonObject.toString());
        // The reply is forwarded to the stored callback, read when the reply arrives, and the
        // token is cleared. A second call with the same token therefore fails with
        // MISSING_TEMPORARY_PARAMS instead of being resent.
        request.send(new CookedResponseDelegate(new ResponseCallback() {
            @Override
            public void onResponse(int statusCode, HttpHeader[] headers, byte[] body) {
                if (instance.callback != null) {
                    instance.callback.onResponse(statusCode, headers, body);
                }
                instance.clearTemporaryParams();
            }

            @Override
            public void onResponse(int errorCode, String message, byte[] body) {
                if (instance.callback != null) {
                    instance.callback.onResponse(errorCode, message, body);
                    instance.clearTemporaryParams();
                }
            }

            @Override
            public int getResponseCode() {
                if (instance.callback != null) {
                    return instance.callback.getResponseCode();
                } else {
                    return 0;
                }
            }
        }));
    }

    /**
     * 他端末の保持設定を記録し、認証URLを取得して認証ページを開く
     */
    public static void startAuthWithKeepDevices(boolean keepOtherPlayerDevices, ResponseCallback callback) {
        // Records the flag that createPlayerAfterOAuth sends and requests the URL with
        // request_type 1. Unlike startCreateAfterLine, it leaves the stored line account in place.
        instance.keepOtherPlayerDevices = keepOtherPlayerDevices;
        requestAuthenticateUrl(callback, 1);
    }

    /**
     * 認証ページへのURLを取得して、認証ページをブラウザで開く
     */
    private static void requestAuthenticateUrl(ResponseCallback callback, int requestType) {
        // 次の処理のために呼び出し元のcallbackを設定する
        instance.callback = callback;

        // The callback is stored before the request is sent, because both reply handlers and the
        // later AfterOAuth call read instance.callback.
        SakashoRequest request = new SakashoRequest();
        request.url = "/v1/line_linkage/authenticate_url?request_type=" + requestType;
        request.httpMethod = 0;
        request.send(new CookedResponseDelegate(new ResponseCallback() {
            @Override
            public void onResponse(int statusCode, HttpHeader[] headers, byte[] body) {
                // On the reply that carries headers, the body is parsed as JSON, the token is
                // stored, and authenticate_url is opened with ACTION_VIEW from the SDK's activity.
                // The caller's callback is not called here; it waits for the AfterOAuth step.
                String responseJSON = ByteUtils.toUtf8String(body);

                try {
                    JSONObject jsonObject = new JSONObject(responseJSON);

                    instance.temporaryToken = JsonFieldReader.getStringOrNull(jsonObject, "temporary_token");

                    String url = JsonFieldReader.getStringOrNull(jsonObject, "authenticate_url");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    SakashoSystem.getActivity().startActivity(intent);
                } catch (JSONException e) {
                    // A body that is not valid JSON ends the flow with INVALID_RESPONSE and clears
                    // the token and flags.
                    ErrorReporter.respondWithCode(instance.callback, ErrorCode.INVALID_RESPONSE, null);
                    instance.clearTemporaryParams();
                }
            }

            @Override
            public void onResponse(int errorCode, String message, byte[] body) {
                // Server errors are forwarded, and the token and flags are cleared, only when a
                // callback is stored.
                if (instance.callback != null) {
                    instance.callback.onResponse(errorCode, message, body);
                    instance.clearTemporaryParams();
                }
            }

            @Override
            public int getResponseCode() {
                if (instance.callback != null) {
                    return instance.callback.getResponseCode();
                } else {
                    return 0;
                }
            }
        }));
    }

    /**
     * 一時トークンとそれに紐づくcallbackが存在するかを返す
     * @return 存在ありはtrue、なければfalse
     */
    private Boolean hasTemporaryParams() {
        // Example: after clearTemporaryParams the token is null, so this returns false even though
        // the callback is still set.
        return callback != null && temporaryToken != null;
    }

    /**
     * 一時トークンをクリアする
     */
    private void clearTemporaryParams() {
        temporaryToken = null;
        // The flags are reset to false rather than null, so a later createPlayerAfterOAuth sends
        // keep_other_player_devices as false instead of leaving it out.
        overwritable = false;
        keepOtherPlayerDevices = false;
    }

    public static void getLineLinkage(ResponseCallback callback){
        String url = "/v1/line_linkage";
        SakashoRequest request = new SakashoRequest();
        request.url = url;
        request.httpMethod = 0;
        // Unlike getLinkage, this reads through the cache named line with httpMethod 0 and wraps
        // the callback in CachedResponseCallback. Nothing is removed from SocialAccountManager
        // first.
        request.useCache = true;
        request.cacheName = "line";
        request.send(new CookedResponseDelegate(new CachedResponseCallback(callback), (byte) 0));
    }

    public static void startLinkWithLineOverwrite(boolean overwritable, ResponseCallback callback) {
        SocialAccountManager.INSTANCE.remove("line");
        instance.overwritable = overwritable;
        // Same setup as startLinkWithLine, but the URL reply is returned to the caller instead of
        // being opened.
        requestAuthenticateUrlWithTokenRemoval(callback, 0);
    }

    public static void startCreateAfterLine(boolean keepOtherPlayerDevices, ResponseCallback callback) {
        SocialAccountManager.INSTANCE.remove("line");
        instance.keepOtherPlayerDevices = keepOtherPlayerDevices;
        // Like startAuthWithKeepDevices, but the stored line account is removed first and the
        // reply goes back to the caller.
        requestAuthenticateUrlWithTokenRemoval(callback, 1);
    }

    /**
     * 認証ページへのURLを取得して、callbackに返す
     * 　一時トークンはcallbackのレスポンスに含めない
     */
    private static void requestAuthenticateUrlWithTokenRemoval(ResponseCallback callback, int requestType) {
        // 次の処理のために呼び出し元のcallbackを設定する
        instance.callback = callback;

        SakashoRequest request = new SakashoRequest();
        request.url = "/v1/line_linkage/authenticate_url?request_type=" + requestType;
        request.httpMethod = 0;
        request.send(new CookedResponseDelegate(new ResponseCallback() {
            @Override
            public void onResponse(int statusCode, HttpHeader[] headers, byte[] body) {
                String responseJSON = ByteUtils.toUtf8String(body);

                try {
                    JSONObject jsonObject = new JSONObject(responseJSON);

                    // The token is kept on the instance and removed from the JSON. The caller
                    // receives the remaining fields, re-encoded as UTF-8, with the original status
                    // and headers; for a reply holding temporary_token and authenticate_url, the
                    // caller sees only authenticate_url.
                    instance.temporaryToken = JsonFieldReader.getStringOrNull(jsonObject, "temporary_token");

                    jsonObject.remove("temporary_token");
                    if (instance.callback != null) {
                        instance.callback.onResponse(statusCode, headers, ByteUtils.toUtf8Bytes(jsonObject.toString()));
                    }
                } catch (JSONException e) {
                    ErrorReporter.respondWithCode(instance.callback, ErrorCode.INVALID_RESPONSE, null);
                    instance.clearTemporaryParams();
                }
            }

            @Override
            public void onResponse(int errorCode, String message, byte[] body) {

                if (instance.callback != null) {
                    instance.callback.onResponse(errorCode, message, body);
                    instance.clearTemporaryParams();
                }
            }

            @Override
            public int getResponseCode() {
                if (instance.callback != null) {
                    return instance.callback.getResponseCode();
                } else {
                    return 0;
                }
            }
        }));
    }

    /**
     * Both notify methods only answer NOT_SUPPORTED on the given callback and leave the stored
     * state alone.
     */
    public static void notifyLineLinkUnsupported(ResponseCallback callback) {
        ErrorReporter.respondWithCode(callback, ErrorCode.NOT_SUPPORTED, null);
    }

    public static void notifyLineCreateUnsupported(ResponseCallback callback) {
        ErrorReporter.respondWithCode(callback, ErrorCode.NOT_SUPPORTED, null);
    }
}
