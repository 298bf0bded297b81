/*
 * Connects response callbacks to the native platform bridge identified by platformId. Both
 * onResponse overloads hand their work to SakashoSystem.runOnPlatformThread. There a success body
 * is sent as a UTF-8 string, and an error is sent as a status plus an error JSON. getResponseCode
 * returns the callbackType given to the constructor rather than an HTTP status.
 */
package jp.obtarel.sakasho.core.delegate;

import jp.obtarel.sakasho.core.SakashoSystem;

import unnamed.ByteUtils;
import unnamed.ErrorCode;
import unnamed.ErrorJsonBuilder;
import unnamed.HttpHeader;
import unnamed.ResponseCallback;

/**
 * A delegate to call platform.
 */
public class PlatformDelegate implements ResponseCallback {

  static {
    try {
      System.loadLibrary("sakasho");
    } catch (final UnsatisfiedLinkError e) {
    }
  }

  private static final String TAG = PlatformDelegate.class.getSimpleName();

  private int platformId;
  private int callbackType;

  @SuppressWarnings("unused")
  private static native void sendToPlatform(int platformId, String args);

  @SuppressWarnings("unused")
  private static native void sendToPlatform(int platformId, int errorCode, String errorJson);

  /**
   * platformId picks the native receiver for every send; callbackType is only reported back by
   * getResponseCode.
   */
  public PlatformDelegate(final int platformId, final int callbackType) {
    this.platformId = platformId;
    this.callbackType = callbackType;
  }

  private static void sendBodyToPlatform(final PlatformDelegate pd, final byte[] body) {
    final String bodyString = ByteUtils.toUtf8String(body);
    PlatformDelegate.sendToPlatform(pd.platformId, bodyString);
  }

  private static void sendErrorToPlatform(final PlatformDelegate pd, final int code,
      final String errorCode, final byte[] body) {
    // The error code is resolved with the help of the body and looked up as a known ErrorCode. A
    // known error replaces the HTTP status with its own status, and its JSON gets an empty body.
    // An unknown one keeps the HTTP status and embeds the original body.
    ErrorCode error = ErrorJsonBuilder.findErrorType(
        ErrorJsonBuilder.resolveErrorCode(errorCode, body));

    int transferCode = code;
    String errorJson = null;
    if (error != null) {
      transferCode = error.status;
      errorJson =
          ErrorJsonBuilder.buildErrorWithDetailAndBody(error.code,
              null,
              ByteUtils.EMPTY);
    } else {
      errorJson = ErrorJsonBuilder.buildErrorWithDetailAndBody(errorCode,
          null,
          body);
    }
    // Errors whose final status equals the SILENT status are dropped without reaching the
    // platform.
    if (transferCode == ErrorCode.SILENT.status) {
      return;
    }

    PlatformDelegate.sendToPlatform(pd.platformId, transferCode, errorJson);
  }

  @Override
  public final void onResponse(final int responseCode, final HttpHeader[] headers,
      final byte[] body) {
    // Delivery goes through SakashoSystem.runOnPlatformThread as a Runnable instead of calling the platform
    // directly.
    SakashoSystem.runOnPlatformThread(new Runnable() {

      @Override
      public void run() {
        PlatformDelegate.sendBodyToPlatform(PlatformDelegate.this, body);
      }
    });
  }

  @Override
  public final void onResponse(final int responseCode, final String errorCode,
      final byte[] body) {
    new StringBuilder().append("onError(").append(responseCode).append(", ").append(errorCode)
        .append(", ").append(ByteUtils.toUtf8String(body)).append(") called");
    // Like successes, errors reach native code only on the platform thread, after this method
    // returns.
    SakashoSystem.runOnPlatformThread(new Runnable() {

      @Override
      public void run() {
        PlatformDelegate.sendErrorToPlatform(PlatformDelegate.this,
            responseCode, errorCode, body);
      }
    });
  }

  @Override
  public final int getResponseCode() {
    return this.callbackType;
  }
}
