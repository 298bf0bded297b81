/*
 * Decodes and checks signed server responses with the native cookResponse before passing them to
 * the wrapped main-thread callback. For a success, the reqid and signature headers go to native
 * code along with the body. A missing response reqid or an InvalidResponseException becomes an
 * UNKNOWN error. A CookingException first sends a response_replay_attack event through
 * HadoopLogApi and then reports UNKNOWN. Error responses are decoded without checks unless they
 * already start with '{'. Class loading fails with a RuntimeException if native setup does not
 * succeed.
 */
package jp.obtarel.sakasho.core.delegate;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.network.CookingException;
import jp.obtarel.sakasho.core.network.InvalidResponseException;

import org.json.JSONObject;

import unnamed.ByteUtils;
import unnamed.UrlParams;
import unnamed.ErrorCode;
import unnamed.ErrorReporter;
import unnamed.HadoopLogApi;
import unnamed.HadoopLogEntry;
import unnamed.HttpHeader;
import unnamed.ResponseCallback;
import unnamed.ResponseCallbackBase;

/**
 * A response callback that decodes responses with the native cookResponse()
 * before passing them on as regular json responses.
 */
public class CookedResponseDelegate extends ResponseCallbackBase {

  static final String TAG = CookedResponseDelegate.class.getSimpleName();

  /**
   * Set only by the two-argument constructor; when true, cookResponse runs with verify set to
   * false.
   */
  private boolean noVerify;

  static {
    try {
      System.loadLibrary("sakasho");
    } catch (final UnsatisfiedLinkError e) {
    }

    // A failed native setup aborts class initialization, so no instance can exist without a ready
    // cookResponse.
    if (!initializeNative()) {
      throw new RuntimeException(
          "initializeNative() failed: " + CookedResponseDelegate.class.getSimpleName());
    }
  }

  public CookedResponseDelegate(final ResponseCallback mainThreadDelegate) {
    super(mainThreadDelegate);
  }

  /**
   * The byte's value is ignored; picking this overload is what turns verification off.
   */
  public CookedResponseDelegate(final ResponseCallback mainThreadDelegate,
      @SuppressWarnings("unused") final byte noVerify) {
    super(mainThreadDelegate);
    this.noVerify = true;
  }

  private static native boolean initializeNative();

  private native byte[] cookResponse(final byte[] body, final byte[] responseReqid,
      final String requestReqid, final String requestSignature,
      final boolean verify) throws InvalidResponseException, CookingException;

  @Override
  public final void handleResponse(final int responseCode, final HttpHeader[] headers,
      final byte[] body) {
    String responseReqid = null;
    String requestSignature = null;
    String requestReqid = null;
    try {
      // Names are matched exactly and case-sensitively; if a name repeats, its last value wins.
      for (final HttpHeader h : headers) {
        final String key = h.name;
        final String value = h.value;
        if ("X-Sakasho-Reqid".equals(key)) {
          responseReqid = value;
        } else if ("X-Sakasho-Request-Reqid".equals(key)) {
          requestReqid = value;
        } else if ("X-Sakasho-Request-Signature".equals(key)) {
          requestSignature = value;
        }
      }
      // Only the response reqid is required; requestReqid and requestSignature may stay null and
      // are passed to native code as they are.
      if (responseReqid == null) {
        throw new InvalidResponseException("invalid response. responseHeaderReqid = null.");
      }

      // The response reqid arrives Base64-encoded and is decoded to raw bytes, while the request
      // reqid and signature are passed as strings.
      final byte[] cookedBody = cookResponse(
          body,
          UrlParams.base64Decode(responseReqid),
          requestReqid,
          requestSignature, !noVerify);

      final String cookedBodyString = ByteUtils.toUtf8String(cookedBody);
      if (SakashoSystem.isDebugBuild()) {
        String logBody;
        if (cookedBodyString.length() > 512) {
          logBody = cookedBodyString.substring(0, 512) + "...(snip)";
        } else {
          logBody = cookedBodyString;
        }
      }

      // The original status and headers are forwarded, but with the decoded body in place of the
      // raw one.
      this.mainThreadDelegate.onResponse(responseCode, headers, cookedBody);
    } catch (final InvalidResponseException e) {
      new StringBuilder().append("Original response body is: ")
          .append(ByteUtils.toUtf8String(body));
      // The exception message becomes the detail of an UNKNOWN error.
      ErrorReporter.respondWithCode(this.mainThreadDelegate, ErrorCode.UNKNOWN, e.getMessage());
    } catch (final jp.obtarel.sakasho.core.network.CookingException e) {
      // The exception holds the body native code rejected; its SAKASHO_CURRENT_DATE_TIME field is
      // read as an int and logged with both reqids.
      final byte[] orig = e.body;
      try {
        // リプレイ攻撃を検知したことをログとして送信する
        final JSONObject origJson = new JSONObject(ByteUtils.toUtf8String(orig));
        final int sakashoTime = origJson.getInt("SAKASHO_CURRENT_DATE_TIME");
        final JSONObject jsonData = new JSONObject();
        jsonData.put("sakasho_current_date_time", sakashoTime);
        jsonData.put("request_reqid", requestReqid);
        jsonData.put("response_reqid", responseReqid);
        final JSONObject entity = new JSONObject();
        entity.put("eventId", "response_replay_attack");
        entity.put("jsonData", jsonData.toString());

        final HadoopLogEntry hadoopLogEntry = new HadoopLogEntry();
        hadoopLogEntry.readFromJson(entity);
        HadoopLogApi.sendLogs(new HadoopLogEntry[] {hadoopLogEntry},
            new ResponseCallback() {
              // A successful log upload needs no further action.
              @Override
              public void onResponse(final int responseCode, final HttpHeader[] headers,
                  final byte[] body) {
              }

              @Override
              public void onResponse(final int responseCode, final String errorCode,
                  final byte[] body) {
                new StringBuilder().append("send hadoop log fail responseCode=")
                    .append(responseCode).append(", errorCode=").append(errorCode);
              }

              @Override
              public int getResponseCode() {
                return 0;
              }
            });
      } catch (final Exception e2) {
      }
      // Any failure while building or sending the log is swallowed, so the caller still receives
      // this UNKNOWN verification error.
      ErrorReporter.respondWithCode(this.mainThreadDelegate, ErrorCode.UNKNOWN,
          "invalid response. verification failed.");
    }
  }

  @Override
  public final void handleResponse(final int responseCode, final String errorCode,
      final byte[] body) {
    // A null or empty body leads to an empty body being forwarded.
    byte[] responseBody = ByteUtils.EMPTY;
    if (body != null && body.length != 0) {
      // Cleartext JSON bodies are passed through as they are
      final boolean cleartext = (body[0] == '{');
      if (!cleartext) {
        try {
          // Error bodies carry no reqids, so they are decoded with verification off; if decoding
          // fails, the callback gets an empty body rather than an exception.
          responseBody = cookResponse(body, null, null, null, false);
        } catch (final InvalidResponseException e) {
          new StringBuilder().append("Original response body is: ")
              .append(ByteUtils.toUtf8String(body));
          responseBody = ByteUtils.EMPTY;
        } catch (final CookingException e) {
          responseBody = ByteUtils.EMPTY;
        }
      } else {
        responseBody = body;
      }
    }

    new StringBuilder().append("Cooked response: ").append(ByteUtils.toUtf8String(responseBody));

    // The status and error code pass through unchanged.
    this.mainThreadDelegate.onResponse(responseCode, errorCode, responseBody);
  }
}
