package unnamed;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonFieldReader {
  private JsonFieldReader() {}

  /**
   * {@link JSONObject#optString(String)} は、フィールドがnullの場合に“null”
   * という文字列値を返すが、このメソッドはデフォルト値を返す.
   *
   * @param jsonObject   JSONオブジェクト.
   * @param name         フィールド名.
   * @param defaultValue デフォルト値.
   *
   * @return フィールドの値.
   */
  public static String optStringOr(final JSONObject jsonObject, final String name, final String defaultValue) {
    // isNull is true both for a missing key and for JSON null, so both give defaultValue. Other
    // non-string values come back as their string form.
    if (jsonObject.isNull(name))
      return defaultValue;

    return jsonObject.optString(name);
  }
  /**
   * JSONObjectからString値を取得する.
   * 該当フィールドのnullとnullでないことを区別し、nullの場合はnullを返す.
   * <p>
   * @throws JSONException If no String for <code>name</code> exists.
   *
   * @param jsonObject JSONオブジェクト.
   * @param name       フィールド名.
   *
   * @return String.
   */
  public static String getStringOrNull(final JSONObject jsonObject, final String name) throws JSONException {
    // A missing key still reaches getString and throws. Only an explicit JSON null returns null.
    if (jsonObject.has(name) && jsonObject.isNull(name))
      return null;

    return jsonObject.getString(name);
  }

  /**
   * JSONObjectからInteger値を取得する.
   * 該当フィールドのnullとnullでないことを区別し、nullの場合はnullを返す.
   *
   * @param jsonObject JSONオブジェクト.
   * @param name       フィールド名.
   *
   * @return Integer.
   */
  public static Integer getIntegerOrNull(final JSONObject jsonObject, final String name) {
    // A missing key and JSON null both give null. A value that cannot be read as a number gives 0
    // through optInt.
    if (jsonObject.isNull(name))
      return null;

    return jsonObject.optInt(name);
  }

  /**
   * バイト配列のデータからSakashoのフィールドを抽出する.
   * <p>
   * @param data バイト配列.
   *
   * @return Sakashoフィールドのみ含むJSONObject.
   */
  public static JSONObject extractSakashoFields(final byte[] data) {
    // Never returns null. Null, empty or non-JSON data, or a top level that is not an object,
    // gives an empty object. Only top-level keys with the case-sensitive "SAKASHO_" prefix are
    // copied; for example, {"SAKASHO_A":1,"b":2} gives {"SAKASHO_A":1}.
    final JSONObject extraFields = new JSONObject();
    if (data != null && data.length > 0) {
      final String json = ByteUtils.toUtf8String(data);
      try {
        final JSONObject responseJson = new JSONObject(json);
        Iterator<String> keysIterator = responseJson.keys();
        while ( keysIterator.hasNext() ) {
          String key = keysIterator.next();
          if (key.startsWith("SAKASHO_")) {
            extraFields.put(key, responseJson.get(key));
          }
        }
      } catch (JSONException e) {
        // JSONでなかった場合は空のJSONObjectを返す.
      }
    }
    return extraFields;
  }

  /**
   * JSONObjectからキーをチェックして要素を取得する.
   * 先頭が"SAKASHO_"のキーも取得できる.
   * <p>
   * @param orgJsonObject 取得元のJSONObject.
   * @param keys チェックを行う、"SAKASHO_"で始まるもの以外で残しておくキーのSet.
   *
   * @return Sakasho予約済みキーのフィールドと残すキーに該当するフィールドを含むJSONObject.
   */
  public static JSONObject retainAllowedKeys(final JSONObject orgJsonObject, final Set<String> keys) throws JSONException {
    JSONObject extraFields = new JSONObject();
    Iterator<String> keysIterator = orgJsonObject.keys();
    while ( keysIterator.hasNext() ) {
      String key = keysIterator.next();
      // A key is kept if it is in keys or starts with "SAKASHO_". Everything else is dropped.
      if (keys.contains(key) || key.startsWith("SAKASHO_")) {
        extraFields.put(key, orgJsonObject.get(key));
      }
    }
    return extraFields;
  }
}
