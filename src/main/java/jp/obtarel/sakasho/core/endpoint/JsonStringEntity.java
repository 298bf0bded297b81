package jp.obtarel.sakasho.core.endpoint;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

/**
 * JSONの文字列を扱う
 */
public final class JsonStringEntity extends StringEntity {

  /**
   * Encodes the string as UTF-8, so the header set below must keep charset=utf-8 to match.
   */
  public JsonStringEntity(final String json) throws UnsupportedEncodingException {
    super(json, "UTF-8");

    // Replace the content type set by StringEntity with a JSON one.
    contentType = new BasicHeader("Content-type", "application/json; charset=utf-8");
  }
}
