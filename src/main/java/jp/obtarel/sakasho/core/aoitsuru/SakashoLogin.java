/*
 * Resets login state without a network round trip: the shared HTTP session is cleared through
 * SakashoRequest, the active game id is dropped, and the callback is told the login succeeded.
 * updateSessionId passes session ids to the native library that loads with this class.
 */
package jp.obtarel.sakasho.core.aoitsuru;

import java.net.HttpURLConnection;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import unnamed.ByteUtils;
import unnamed.HttpHeader;
import unnamed.ResponseCallback;

public class SakashoLogin {

  static {
    try {
      System.loadLibrary("sakasho");
    } catch (final UnsatisfiedLinkError e) {
    }
  }

  @SuppressWarnings("unused")
  private static final String TAG = SakashoLogin.class.getSimpleName();

  private SakashoLogin() {
    // Do nothing
  }

  public static void login(final ResponseCallback callback) {
    // セッション状態をクリアする
    SakashoRequest.startSession();

    SakashoSystem.setActiveGameId(null);

    // Success is reported at once on the caller's thread, with status 200, no headers and an empty
    // body.
    callback.onResponse(HttpURLConnection.HTTP_OK, new HttpHeader[0], ByteUtils.EMPTY);
  }

  public static native void updateSessionId(final String sessionId);

}
