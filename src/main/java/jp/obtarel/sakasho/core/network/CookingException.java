package jp.obtarel.sakasho.core.network;

/**
 * Thrown by the native cooking layer; carries a response body.
 */
public final class CookingException extends Exception {

  /**
   * The response body when cooking failed; parsed as JSON to build the replay log entry.
   */
  public byte[] body;
}
