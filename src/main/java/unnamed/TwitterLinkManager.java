/*
 * Runs a two-step flow that either links a Twitter account to the player or creates a player from
 * one, with all state kept on one shared singleton. A start method stores the caller's callback
 * and the overwrite or keep-devices choice, then asks the server for an authenticate URL. The
 * oauth_token and temporary_token from that response are saved on the singleton. The URL is then
 * either opened in a browser, or returned to the callback with the tokens removed. Later,
 * linkWithTwitter or createPlayerFromTwitter sends the saved tokens and choice to the server and
 * resets them. Because every step reads the same INSTANCE fields, only one flow can run at a time,
 * and a new start replaces the earlier callback.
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
 * Twitter連携とTwitterプレイヤー作成を行う
 */
public final class TwitterLinkManager {
    /**
     * The single instance whose fields carry state from the authenticate-URL response to the later
     * link or create call.
     */
    private static TwitterLinkManager INSTANCE = new TwitterLinkManager();

    /** 前のリクエスト時に発行した oauth_tokenの値を保持 */
    private String oauthToken;
    /** 前のリクエスト時に発行した temporary_tokenの値を保持 */
    private String temporaryToken;
    /** 連携時に is_overwritable として送る値 */
    private Boolean overwritable;
    /** プレイヤー作成時に keep_other_player_devices として送る値 */
    private Boolean keepOtherDevices;
    /** Twitter 連携で呼び出すコールバックを保持 */
    private ResponseCallback callback;

    private TwitterLinkManager() {
    }

    /**
     * TwitterIDの上書き認証用URLの取得を行う(認証許可ダイアログを表示)
     * @param isOverwrite TwitterIdを上書き可能にするか (連携済みアカウントIDを上書きするか)
     */
    public static void startTwitterOverwriteAuth(final boolean isOverwrite, final ResponseCallback delegate) {
        SocialAccountManager.INSTANCE.remove("twitter");
        INSTANCE.overwritable = isOverwrite;
        // Sent as request_type=0. The keep-devices flow sends 1, and the Alt methods use the same
        // two values.
        requestTwitterAuthUrl(delegate, 0);
    }

    /**
     * TwitterIdの引継ぎ用URLを取得する(認証許可ダイアログを表示)
     */
    public static void startTwitterKeepDevicesAuth(final boolean isKeepOtherDevices, final ResponseCallback delegate) {
        // Unlike the other start methods, this one leaves the "twitter" entry in
        // SocialAccountManager in place.
        INSTANCE.keepOtherDevices = isKeepOtherDevices;
        requestTwitterAuthUrl(delegate, 1);
    }

    /**
     * Removes the "twitter" entry, then sends /v1/twitter_linkage with httpMethod 3. The response
     * goes straight to the delegate, and the saved tokens are not touched.
     */
    public static void getTwitterLinkage(final ResponseCallback delegate) {
        SocialAccountManager.INSTANCE.remove("twitter");

        final StringBuilder url = new StringBuilder();
        url.append("/v1/twitter_linkage");

        final SakashoRequest request = new SakashoRequest();
        request.url = url.toString();
        request.httpMethod = 3;
        request.send(new CookedResponseDelegate(delegate));
    }

    /**
     * キャッシュ "twitter" を使ってTwitter連携状態を取得する
     */
    public static void getTwitterLinkageStatus(final ResponseCallback delegate) {
        final StringBuilder url = new StringBuilder();
        url.append("/v1/twitter_linkage");

        final SakashoRequest request = new SakashoRequest();
        request.url = url.toString();
        request.httpMethod = 0;
        // The request may be answered from the cache named "twitter", and the delegate is wrapped
        // in CachedResponseCallback inside the CookedResponseDelegate.
        request.useCache = true;
        request.cacheName = "twitter";
        request.send(new CookedResponseDelegate(new CachedResponseCallback(delegate), (byte) 0));
    }

    /**
     * 上書き認証用URLを取得し、トークンを除いたレスポンスを返す
     */
    public static void startTwitterOverwriteAuthAlt(final boolean isOverwrite, final ResponseCallback delegate) {
        SocialAccountManager.INSTANCE.remove("twitter");
        INSTANCE.overwritable = isOverwrite;
        requestTwitterAuthUrlWithToken(delegate, 0);
    }

    /**
     * 引継ぎ用URLを取得し、トークンを除いたレスポンスを返す
     */
    public static void startTwitterKeepDevicesAuthAlt(final boolean isKeepOtherDevices, final ResponseCallback delegate) {
        SocialAccountManager.INSTANCE.remove("twitter");
        INSTANCE.keepOtherDevices = isKeepOtherDevices;
        requestTwitterAuthUrlWithToken(delegate, 1);
    }

    /**
     * Twitterで認証するためのURLを取得し、ブラウザで開く。
     */
    private static void requestTwitterAuthUrl(final ResponseCallback delegate, final int requestType) {
        // The callback is stored before sending and replaces any earlier one. The handlers below
        // read INSTANCE.callback when the response arrives, so a later start or clearCallback
        // changes where this response goes.
        INSTANCE.callback = delegate;

        final SakashoRequest request = new SakashoRequest();
        request.url = new StringBuilder().append("/v1/twitter_linkage").append("/").append("authenticate_url").append("?").append("request_type").append("=").append(requestType).toString();
        request.httpMethod = 0;
        request.send(new CookedResponseDelegate(new ResponseCallback() {
            // Forwards to the stored callback, or returns 0 once the callback has been cleared.
            @Override
            public int getResponseCode() {
                if (TwitterLinkManager.INSTANCE.callback != null) {
                    return TwitterLinkManager.INSTANCE.callback.getResponseCode();
                }
                else {
                    return 0;
                }
            }
            @Override
            public void onResponse(final int responseCode, final HttpHeader[] headers, final byte[] body) {
                final String jsonText = ByteUtils.toUtf8String(body);
                JSONObject json;
                try {
                    json = new JSONObject(jsonText);

                    INSTANCE.oauthToken = JsonFieldReader.getStringOrNull(json, "oauth_token");
                    INSTANCE.temporaryToken = JsonFieldReader.getStringOrNull(json, "temporary_token");

                    final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(JsonFieldReader.getStringOrNull(json, "authenticate_url")));
                    SakashoSystem.getContext().startActivity(i);
                }
                catch (final JSONException e) {
                    ErrorReporter.respondWithCode(TwitterLinkManager.INSTANCE.callback, ErrorCode.INVALID_RESPONSE, null);
                    TwitterLinkManager.INSTANCE.resetTemporaryParams();
                }
            }

            @Override
            public void onResponse(final int responseCode, final String description, final byte[] body) {
                if (TwitterLinkManager.INSTANCE.callback != null) {
                    TwitterLinkManager.INSTANCE.callback.onResponse(responseCode, description, body);
                    TwitterLinkManager.INSTANCE.resetTemporaryParams();
                }
            }
        }));
    }

    /**
     * Twitterで認証するためのURLを取得し、トークンを除いたレスポンスをコールバックに返す。
     */
    private static void requestTwitterAuthUrlWithToken(final ResponseCallback delegate, final int requestType) {
        INSTANCE.callback = delegate;

        final SakashoRequest request = new SakashoRequest();
        request.url = new StringBuilder().append("/v1/twitter_linkage").append("/").append("authenticate_url").append("?").append("request_type").append("=").append(requestType).toString();
        request.httpMethod = 0;
        request.send(new CookedResponseDelegate(new ResponseCallback() {
            @Override
            public int getResponseCode() {
                if (TwitterLinkManager.INSTANCE.callback != null) {
                    return TwitterLinkManager.INSTANCE.callback.getResponseCode();
                }
                else {
                    return 0;
                }
            }
            @Override
            public void onResponse(final int responseCode, final HttpHeader[] headers, final byte[] body) {
                final String jsonText = ByteUtils.toUtf8String(body);
                JSONObject json;
                try {
                    json = new JSONObject(jsonText);

                    // The tokens are kept on the singleton and then removed from the JSON, so the
                    // callback gets every other field the server sent, but not the tokens.
                    INSTANCE.oauthToken = JsonFieldReader.getStringOrNull(json, "oauth_token");
                    INSTANCE.temporaryToken = JsonFieldReader.getStringOrNull(json, "temporary_token");
                    json.remove("oauth_token");
                    json.remove("temporary_token");

                    // Unlike the browser variant, success here is delivered to the callback, as
                    // UTF-8 bytes of the edited JSON.
                    if (INSTANCE.callback != null) {
                        INSTANCE.callback.onResponse(responseCode, headers, ByteUtils.toUtf8Bytes(json.toString()));
                    }
                }
                catch (final JSONException e) {
                    ErrorReporter.respondWithCode(TwitterLinkManager.INSTANCE.callback, ErrorCode.INVALID_RESPONSE, null);
                    TwitterLinkManager.INSTANCE.resetTemporaryParams();
                }
            }
            @Override
            public void onResponse(final int responseCode, final String description, final byte[] body) {
                if (TwitterLinkManager.INSTANCE.callback != null) {
                    TwitterLinkManager.INSTANCE.callback.onResponse(responseCode, description, body);
                    TwitterLinkManager.INSTANCE.resetTemporaryParams();
                }
            }
        }));
    }

    /**
     * Twitterプレイヤーを作成する
     */
    public static void createPlayerFromTwitter() {
        // Needs a callback and both tokens. That holds only after an authenticate-URL response was
        // parsed and before anything reset it. Otherwise the callback gets
        // TEMPORARY_PARAMS_NOT_EXIST and the saved state is cleared.
        if (!INSTANCE.hasTemporaryParams()) {
            new StringBuilder().append("[callCreatePlayerFromTwitterAfterOAuth]")
                               .append(" Temporary params are not exist.")
                               .append(" temporary_token: ").append(INSTANCE.temporaryToken)
                               .append(", oauth_token: ").append(INSTANCE.oauthToken)
                               .append(", delegate: ").append(INSTANCE.callback);
            ErrorReporter.respondWithCode(INSTANCE.callback, ErrorCode.TEMPORARY_PARAMS_NOT_EXIST, null);
            INSTANCE.resetTemporaryParams();
            return;
        }

        final JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("temporary_token", INSTANCE.temporaryToken);
            requestBody.put("oauth_token", INSTANCE.oauthToken);
            // keep_other_player_devices holds the value set by a keep-devices start, or FALSE
            // after a reset.
            requestBody.put("keep_other_player_devices", INSTANCE.keepOtherDevices);
        }
        catch (final JSONException e) {
            ErrorReporter.respondWithMessage(INSTANCE.callback, e.getMessage());
            return;
        }
        // The request is made by PlayerTokenApi.loginWithTwitter with the same callback. The
        // tokens are reset as soon as that call returns, not when its response arrives, so a
        // second call here fails the token check.
        PlayerTokenApi.loginWithTwitter(requestBody, INSTANCE.callback);
        INSTANCE.resetTemporaryParams();
    }

    /**
     * Twitterアカウントを連携する
     */
    public static void linkWithTwitter() {
        final StringBuilder url = new StringBuilder();
        url.append("/v1/twitter_linkage");

        // Has the same precondition as createPlayerFromTwitter: a callback plus both tokens from
        // an earlier authenticate-URL response.
        if (!INSTANCE.hasTemporaryParams()) {
            new StringBuilder().append("[callLinkWithTwitterAfterOAuth]")
                               .append(" Temporary params are not exist.")
                               .append(" temporary_token: ").append(INSTANCE.temporaryToken)
                               .append(", oauth_token: ").append(INSTANCE.oauthToken)
                               .append(", delegate: ").append(INSTANCE.callback);
            ErrorReporter.respondWithCode(INSTANCE.callback, ErrorCode.TEMPORARY_PARAMS_NOT_EXIST, null);
            INSTANCE.resetTemporaryParams();
            return;
        }

        final JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("temporary_token", INSTANCE.temporaryToken);
            requestBody.put("oauth_token", INSTANCE.oauthToken);
            // is_overwritable holds the choice recorded by an overwrite start, or FALSE after a
            // reset.
            requestBody.put("is_overwritable", INSTANCE.overwritable);
        }
        catch (final JSONException e) {
            ErrorReporter.respondWithMessage(INSTANCE.callback, e.getMessage());
            INSTANCE.resetTemporaryParams();
            return;
        }

        final SakashoRequest request = new SakashoRequest();
        request.url = url.toString();
        request.httpMethod = 1;
        request.requestBody = new CookedRequestBody(requestBody.toString());
        request.send(new CookedResponseDelegate(new ResponseCallback() {
            @Override
            public int getResponseCode() {
                if (TwitterLinkManager.INSTANCE.callback != null) {
                    return TwitterLinkManager.INSTANCE.callback.getResponseCode();
                }
                else {
                    return 0;
                }
            }
            @Override
            public void onResponse(final int responseCode, final HttpHeader[] headers, final byte[] body) {
                if (INSTANCE.callback != null) {
                    INSTANCE.callback.onResponse(responseCode, headers, body);
                }
                INSTANCE.resetTemporaryParams();
            }
            @Override
            public void onResponse(final int responseCode, final String description, final byte[] body) {
                if (TwitterLinkManager.INSTANCE.callback != null) {
                    TwitterLinkManager.INSTANCE.callback.onResponse(responseCode, description, body);
                    TwitterLinkManager.INSTANCE.resetTemporaryParams();
                }
            }
        }));
    }

    /**
     * TwitterのリンクまたはTwitterプレイヤー作成を拒否する
     */
    public static void rejectTwitterLink(final ResponseCallback delegate) {
        // Sends no request and only answers the given delegate with TWITTER_REJECTED. The saved
        // tokens and the stored callback are left as they are.
        ErrorReporter.respondWithCode(delegate, ErrorCode.TWITTER_REJECTED, null);
    }

    /**
     * Behaves the same as rejectTwitterLink.
     */
    public static void rejectTwitterCreate(final ResponseCallback delegate) {
        ErrorReporter.respondWithCode(delegate, ErrorCode.TWITTER_REJECTED, null);
    }

    /**
     * Twitter連携で呼び出すコールバックをクリアします。
     */
    public static void clearCallback() {

        // Tokens and flags are reset before the callback is dropped. Responses still on their way
        // then find no callback and are not delivered.
        INSTANCE.resetTemporaryParams();
        INSTANCE.callback = null;
    }

    /**
     * Returns true only when the callback and both tokens are all non-null.
     */
    private Boolean hasTemporaryParams() {
        return (this.callback != null && this.oauthToken != null && this.temporaryToken != null);
    }

    /**
     * The callback is kept, and only clearCallback removes it. The flags become FALSE rather than
     * null, so later request bodies send an explicit false.
     */
    private void resetTemporaryParams() {
        this.oauthToken = null;
        this.temporaryToken = null;
        this.overwritable = Boolean.FALSE;
        this.keepOtherDevices = Boolean.FALSE;
    }
}
