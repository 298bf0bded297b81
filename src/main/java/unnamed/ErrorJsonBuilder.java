/*
 * Builds the error JSON text passed to response callbacks, and reads error fields back out of raw
 * response bodies. The build methods chain from a message, to a detail object, to buildErrorJson.
 * buildErrorJson first copies every non-null field of a JSON body and then sets error_code and
 * error_detail, so those two override same-named keys from the body. The parsing helpers decode
 * bytes as UTF-8 and swallow JSON errors, falling back to a default code, null or an empty object.
 */
package unnamed;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorJsonBuilder {
  private ErrorJsonBuilder() {}

  public static String buildErrorWithMessage(
    final String type,
    final String message) {
    return buildErrorWithMessageAndBody(type, message, null);
  }

  public static String buildErrorWithMessageAndBody(
    final String type,
    final String message,
    final byte body[]) {

    JSONObject errorDetail = null;

    // A null message gives no error_detail at all rather than an empty object.
    if (message != null) {
      errorDetail = new JSONObject();

      try {
        errorDetail.put("message", message);
      } catch (JSONException eJSON) {
      }
    }

    return buildErrorWithDetailAndBody(type, errorDetail, body);
  }

  public static String buildErrorWithDetailAndBody(final String type,
                                                    final JSONObject detail,
                                                    final byte[] body) {


    JSONObject extra = null;
    // An empty or non-JSON body leaves extra null, so only the code and detail are written.
    if (body != null && body.length>0) {
      final String json = ByteUtils.toUtf8String(body);
      try {
        extra = new JSONObject(json);
      } catch (JSONException e) {
        // JSONでなかったということなのでextraはnullにしておく
      }
    }

    return buildErrorJson(type, detail, extra);
  }

  public static String buildErrorJson(
      final String type,
      final JSONObject detail,
      final JSONObject extra) {
    final JSONObject json = new JSONObject();
    try {
      // For example, extra {"error_code":"x","foo":1} with type "y" ends with foo 1 and error_code
      // "y", because the body's fields are copied before the code is set.
      if(extra != null) {
        final Iterator<String> iter = extra.keys();
        while(iter.hasNext()) {
          String key = iter.next();
          Object v = extra.opt(key);
          if (v != null) {
            json.put(key, v);
          }
        }
      }
      if (type != null)
        json.put("error_code", type);

      if (detail != null)
        json.put("error_detail", detail);

    } catch (JSONException impossible) {
      // Should never happen!
      throw new RuntimeException("Can't happen!", impossible);
    }

    return json.toString();
  }

  /**
   * エラーコードを判定する.
   * <code>errorCode</code> が null の場合は、<code>t</code>のJSONの
   * <code>error_code</code> を用いる.
   * それも得られない場合は既定のエラーコードを返す.
   *
   * @param errorCode  エラーコード.
   * @param t          エラーの詳細.
   *
   * @return エラーコード.
   */
  public static String resolveErrorCode(
    final String errorCode,
    final byte t[]) {
    String finalErrorCode = errorCode;
    // A code passed in always wins. The body is parsed only when that code is null, and
    // GENERIC_ERROR's code is the last fallback when the body is empty, is not JSON or has no
    // error_code.
    if(finalErrorCode == null) {
      if (t != null && t.length > 0) {
        final String textBuf = ByteUtils.toUtf8String(t);

        try {
          final JSONObject obj = new JSONObject(textBuf);

          finalErrorCode =
              JsonFieldReader.optStringOr(obj, "error_code", null);

        } catch (JSONException eJSON) {
        }
      }
      if(finalErrorCode == null) {
        finalErrorCode = ErrorCode.GENERIC_ERROR.code;
      }
    }
    return finalErrorCode;
  }

  /**
   * エラーコードを判定して、対応するエラータイプを判定する.
   * エラータイプが判定できない場合は、nullを返す.
   *
   * @param errorCode          エラーコード.
   *
   * @return エラータイプ.
   */
  public static ErrorCode findErrorType(
    final String errorCode) {
    final ErrorCode errType;
    // Calling equals on the constants lets a null errorCode fall through to null instead of
    // throwing.
    if (ErrorCode.INVALID_ARGUMENT_RESPONSE.code.equals(errorCode)
      || ErrorCode.INVALID_PARAMETER_RESPONSE.code.equals(errorCode)) {
      errType = ErrorCode.INVALID_ARGUMENT;
    } else if (ErrorCode.MAPPED_ERROR_RESPONSE.code.equals(errorCode)) {
      errType = ErrorCode.MAPPED_ERROR;
    } else {
      errType = null;
    }
    return errType;
  }

  /**
   * エラーのbodyのJSONのうちerror_detailのJSONを取得します.
   *
   * @param t エラーのbody.
   * @return error_detailのJSON. 取得できない場合は空のJSONObject.
   */
  public static JSONObject extractErrorDetail(final byte t[]) {
      JSONObject errorJSON = null;
      if (t != null && t.length > 0) {
          String body = ByteUtils.toUtf8String(t);
          try {
              JSONObject bodyAsJSON = new JSONObject(body);
              errorJSON = bodyAsJSON.optJSONObject("error_detail");
          } catch (JSONException e) {
          }
      }
      if(errorJSON == null) {// 取得できなかった場合は空のJSONを返す
          errorJSON = new JSONObject();
      }
      return errorJSON;
  }
}
