/*
 * Keeps process-wide HTTP state, namely the transport client, base URL, encoded device data and
 * player id, which initialize2 sets up. Per-request settings are the relative url, method index,
 * body, cache options and extra headers chosen through the with* methods. send and sendRaw queue
 * the work on the SDK worker; send also wraps the callback in a RetryCallback. executeRequest
 * appends a fresh _reqid, signs the request natively, and may answer from the cache. Otherwise it
 * adds signature and identifier headers and dispatches to the client by method index. The static
 * session helpers need a client that initialize2 has created.
 */
package jp.obtarel.sakasho.core.network;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.obtarel.sakasho.core.SakashoSystem;

import org.json.JSONObject;

import unnamed.ByteUtils;
import unnamed.CacheEntry;
import unnamed.CachingResponseDelegate;
import unnamed.EmptyBody;
import unnamed.UrlParams;
import unnamed.HttpTransport;
import unnamed.HttpClientFactory;
import unnamed.HttpHeader;
import unnamed.ResponseListener;
import unnamed.JsonFieldReader;
import unnamed.RequestBody;
import unnamed.SocialAccountManager;
import unnamed.ResponseCallback;
import unnamed.RetryCallback;
import unnamed.HttpResponseAdapter;

/**
 * リクエストを処理する
 */
public class SakashoRequest {

  private static final String TAG = SakashoRequest.class.getSimpleName();

  /**
   * Shared by all requests; written by initialize2 and read each time a request executes.
   */
  private static String baseUrl;
  private static HttpTransport client;

  /**
   * Read when a send task runs rather than when send is called, so a later setPlayerId also
   * affects requests still queued.
   */
  private static int playerId;
  private static String deviceData;

  /**
   * Relative to baseUrl and may already hold a query string; executeRequest picks '&' or '?' to
   * match.
   */
  public String url;

  /**
   * executeRequest writes signature and identifier headers into this map, so an instance sent
   * again carries them over and overwrites them.
   */
  private Map<String, String> headers = new HashMap<String, String>();

  public static final class HttpMethod {
    public static final String[] NAMES = {
        "GET",
        "POST",
        "PUT",
        "DELETE",
        "PATCH",
    };

    /**
     * Returns null for indexes outside 0 to 4 instead of throwing; for example, 4 gives PATCH and
     * 5 gives null.
     */
    public static String nameOf(final int method) {
      if (method < 0 || method >= HttpMethod.NAMES.length) {
        return null;
      }
      return HttpMethod.NAMES[method];
    }
  }

  // HttpMethod.NAMES のインデックス
  public int httpMethod = 0;
  /**
   * Starts as the shared EmptyBody, which executeRequest also swaps in for DELETE.
   */
  public RequestBody requestBody = SakashoRequest.emptyBody;

  /**
   * When true, a stored response under cacheName with a matching key is returned instead of
   * sending, and new responses are stored.
   */
  public boolean useCache = false;
  public String cacheName = "_default";

  private static final RequestBody emptyBody = new EmptyBody();

  /**
   * SakashoRequest初期化
   *
   * @param context     アプリケーションコンテキスト
   * @param gameId      ゲームID
   * @param userAgent   ユーザーエージェント
   * @param deviceData  デバイス情報
   * @param baseUrl     ベースURL
   * @param certificate HTTPクライアント生成に使うデータ
   */
  public static void initialize2(final Context context,
      final String gameId,
      final String userAgent,
      final JSONObject deviceData,
      final String baseUrl, final byte[] certificate) {
    new StringBuilder().append("initialize(").append(gameId).append(", ").
        append(userAgent).append(", ").append(baseUrl).append(")");
    // If client creation throws, the method returns early, and client, baseUrl and deviceData stay
    // unset or keep values from an earlier call.
    try {
      if (SakashoSystem.isDebugBuild()) {
        SakashoRequest.client = HttpClientFactory.getInstance()
            .createClient(certificate);
      } else {
        SakashoRequest.client = HttpClientFactory.getInstance().createClient(certificate);
      }
    } catch (final Exception e) {
      return;
    }
    client.init(context);
    client.addHeader("X-Sakasho-Gameid", gameId);
    final String uiid = JsonFieldReader.optStringOr(deviceData, "uiid", "");
    client.addHeader("X-Sakasho-UIID", uiid);

    client.setUserAgent(userAgent);

    // The whole device JSON is kept as Base64 of its UTF-8 bytes, ready for withDeviceData to send
    // as a header.
    SakashoRequest.deviceData = UrlParams.base64Encode(ByteUtils.toUtf8Bytes(deviceData.toString
        ()));
    SakashoRequest.baseUrl = baseUrl;

    // Each initialization installs a new cache store, and executeRequest reads it through
    // INSTANCE.
    SocialAccountManager.INSTANCE = new SocialAccountManager();

    client.clearSession();
  }

  /**
   * CDRFトークン付加
   */
  public final SakashoRequest withCdrfToken(final String token) {
    // A null token is skipped and leaves any earlier value in place; a non-null token overwrites
    // it.
    if (token != null) {
      headers.put("X-Sakasho-CDRFToken", token);
    }
    return this;
  }

  /**
   * ゲームID付加
   */
  public final SakashoRequest withActiveGameId(final String activeGameId) {
    if (activeGameId != null) {
      headers.put("X-Sakasho-Active-Gameid", activeGameId);
    }
    return this;
  }

  /**
   * デバイスデータ付加
   */
  public final SakashoRequest withDeviceData() {
    // Sends whatever initialize2 stored, which is null until that method has succeeded.
    headers.put("X-Sakasho-Device-Data", SakashoRequest.deviceData);
    return this;
  }

  /**
   * リクエスト実行
   */
  public final void send(final ResponseCallback originalCallback) {
    // Runs asynchronously through SakashoSystem.runOnSdkWorker; the player id for the retry wrapper is read
    // when the task runs.
    SakashoSystem.runOnSdkWorker(new Runnable() {
      @Override
      public void run() {
        // Each send builds its own RetryCallback, pairing the caller's callback with this request
        // and the player id.
        final ResponseCallback callback =
            new RetryCallback(originalCallback, SakashoRequest.this, SakashoRequest.playerId);

        SakashoRequest.executeRequest(SakashoRequest.this, callback);
      }
    });
  }

  /**
   * Sends the request with the given callback as it is.
   */
  public final void sendRaw(final ResponseCallback callback) {
    SakashoSystem.runOnSdkWorker(new Runnable() {
      @Override
      public void run() {
        // There is no retry wrapper here; the callback gets the outcome directly.
        SakashoRequest.executeRequest(SakashoRequest.this, callback);
      }
    });
  }

  /**
   * Native code computes signature bytes over the method, URL and body; they are Base64-encoded
   * for use as a header value or a cache key.
   */
  private String signRequest(final String method, final String url, final byte[] body) {
    byte[] sig = generateRequestSignature(method, url, body);
    return UrlParams.base64Encode(sig);
  }

  private native byte[] generateRequestSignature(String httpMethod, String url, byte[] requestBody);

  private static void executeRequest(final SakashoRequest req, final ResponseCallback callback) {
    // DELETE はボディを送らない
    if (req.httpMethod == 3 &&
        req.requestBody.getBodyCopy().length > 0) {
      req.requestBody = SakashoRequest.emptyBody;
    }

    // A new id for every call, appended as _reqid and passed to HttpResponseAdapter.
    final int reqid = SakashoSystem.nextRequestId();

    final StringBuilder urlBuilder = new StringBuilder();
    // For example, url /a?x=1 with reqid 7 gives /a?x=1&_reqid=7, and url /a gives /a?_reqid=7.
    final String reqUrl = urlBuilder.append(req.url)
        .append(req.url.contains("?") ? "&" : "?")
        .append("_reqid=").append(reqid).toString();

    new StringBuilder().append("HttpMethod.name(httpMethod): ").append(HttpMethod.nameOf(req
        .httpMethod));

    new StringBuilder().append("requestBody.getContent() asString: ").append(ByteUtils
        .toUtf8String(req.requestBody.getBody()));

    // cache
    final String requestSignatureCache = req.signRequest(HttpMethod.nameOf(req.httpMethod),
        req.url, req.requestBody.getBodyCopy());
    if (req.useCache) {
      final CacheEntry entry =
          SocialAccountManager.INSTANCE.get(req.cacheName, requestSignatureCache);
      // A hit answers on the worker thread with the stored status and body, and no network call is
      // made. Headers are copied, so the stored array stays unchanged.
      if (entry != null) {
        // create a new response header array with X-Sakasho-Cached-Response header.
        final HttpHeader[] originalHeaders = entry.headers;
        final List<HttpHeader> list = new ArrayList<HttpHeader>();
        for (final HttpHeader header : originalHeaders) {
          list.add(header);
        }
        list.add(new HttpHeader("X-Sakasho-Cached-Response", "true"));
        final HttpHeader[] responseHeaders = list.toArray(new HttpHeader[] {});

        // return the cached response.
        callback.onResponse(entry.responseCode, responseHeaders, entry.body);
        return;
      }
    }

    final ResponseListener resCallback;
    final String requestSignature =
        req.signRequest(HttpMethod.nameOf(req.httpMethod), reqUrl, req.requestBody.getBodyCopy
            ());

    req.headers.put("X-Sakasho-Request-Signature", requestSignature);
    // Identifier headers are refreshed from SakashoSystem on every execution.
    final String idfa = SakashoSystem.getAdvertisingId();
    req.headers.put("X-Sakasho-IDFA", idfa);
    final String idfv = SakashoSystem.getInstallId();
    req.headers.put("X-Sakasho-IDFV", idfv);

    // The base URL from initialize2 prefixes the relative URL that already carries _reqid.
    String fullUrl = baseUrl + reqUrl;

    HttpResponseAdapter signedCallback = new HttpResponseAdapter(callback, reqid,
        requestSignature);

    // With caching on, the signed adapter is wrapped so the response is stored under the same key
    // used for the lookup above.
    if (req.useCache) {
      resCallback = new CachingResponseDelegate(req.cacheName, requestSignatureCache,
          signedCallback);
    } else {
      resCallback = signedCallback;
    }
    new StringBuilder().append("method: ").append(HttpMethod.nameOf(req.httpMethod));
    // "https" 以外のURLには送信しない
    if (fullUrl.charAt(4) != 's') {
      return;
    }

    switch (req.httpMethod) {
      case 0: // GET
        client.get(fullUrl,
            req.headers,
            resCallback);
        break;
      case 1: // POST
        client.post(fullUrl,
            req.headers,
            req.requestBody,
            resCallback);
        break;
      case 2: // PUT
        client.put(fullUrl,
            req.headers,
            req.requestBody,
            resCallback);
        break;
      case 3: // DELETE
        client.delete(fullUrl,
            req.headers,
            resCallback);
        break;
      case 4: // PATCH (POST with method override)
        // This header stays in the request's header map after the call.
        req.headers.put("X-HTTP-Method-Override", HttpMethod.nameOf(4));
        client.post(fullUrl,
            req.headers,
            req.requestBody,
            resCallback);
        break;
      default:
        // An unknown method index throws on the worker thread, after signing and before any
        // network call.
        throw new RuntimeException("Unsupported http method: " + req.httpMethod);
    }
  }

  /**
   * プレイヤーID設定
   *
   * @param di_playerId 同セッションで使用されるplayerId
   */
  public static void setPlayerId(final int di_playerId) {
    playerId = di_playerId;
  }

  /**
   * プレイヤーID取得
   */
  public static int getPlayerId() {
    return playerId;
  }

  /**
   * セッションID取得
   */
  public static String getSessionId() {
    // Like startSession and getSessionState, this dereferences client, which exists only after
    // initialize2 has succeeded.
    return client.getSessionId();
  }

  /**
   * セッションをクリアする
   */
  public static void startSession() {
    client.clearSession();
  }

  /**
   * セッション状態取得
   */
  public static Object getSessionState() {
    // Exposes the client's cookie store as an opaque Object.
    return client.getCookieStore();
  }
}
