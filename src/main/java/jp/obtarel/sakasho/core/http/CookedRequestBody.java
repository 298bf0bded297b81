package jp.obtarel.sakasho.core.http;

import unnamed.ByteUtils;
import unnamed.RequestBody;

/**
 * <p>A request body whose content is cooked by native code.</p>
 * <p>The body passed to the constructor is cooked each time
 * {@link #getBody()} is called.</p>
 */
public class CookedRequestBody implements RequestBody {

  static {
    try {
      System.loadLibrary("sakasho");
    } catch (final UnsatisfiedLinkError e) {
    }
  }

  private static final String TAG = CookedRequestBody.class.getSimpleName();

  private native byte[] cookRequest(byte[] requestBody);

  /**
   * Uncooked UTF-8 bytes; getBodyCopy returns this same array, so callers must not modify it.
   */
  private byte[] body;

  public CookedRequestBody(final String body) {
    this.body = ByteUtils.toUtf8Bytes(body);
  }

  @Override
  public final String getContentType() {
    // The cooked body is binary, hence octet-stream.
    return "application/octet-stream";
  }

  @Override
  public final byte[] getBody() {
    // Cooks on every call; signing uses the plain bytes from getBodyCopy instead.
    return this.cookRequest(this.body);
  }

  @Override
  public final byte[] getBodyCopy() {
    return this.body;
  }
}
