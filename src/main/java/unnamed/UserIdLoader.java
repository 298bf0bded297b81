/*
 * Loads the advertising id from SakashoSystem on the caller's thread, stores it under the class
 * lock and then calls the callback; getUserId returns the last stored id, or null before any load.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;

public final class UserIdLoader {

  public static interface LoadCallback {

    /**
     * Called when load user's information is finished.
     */
    void onLoaded();
  }

  private static UserIdLoader instance;

  private static String userId;


  private static boolean loaded = false;

  public static void load(final LoadCallback callback) {
    final String id = SakashoSystem.getAdvertisingId();
    setUserId(id);
    callback.onLoaded();
  }

  private static synchronized void setUserId(final String userId) {
    loaded = true;
    UserIdLoader.userId = userId;
  }

  /**
   * 現在保持しているUserIdを返します。
   *
   * @return UserId
   */
  public static synchronized String getUserId() {
    return userId;
  }
}
