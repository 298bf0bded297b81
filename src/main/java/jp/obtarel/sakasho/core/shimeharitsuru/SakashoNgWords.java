/*
 * Checks text for forbidden words in two ways: server requests that fetch the word list or
 * validate a map of strings, and a local validator held by the native "sakasho" library. Each
 * public method reports its outcome through a ResponseCallback instead of a return value, sending
 * HTTP 200 with a default or JSON body on success and an error code otherwise. The local validator
 * is process-wide native state. initializeNgWords loads dictionaries into it, validateText and
 * reportInitialized read it, and releaseValidator tears it down. Every native call runs while
 * holding the class lock, so these calls never overlap.
 */
package jp.obtarel.sakasho.core.shimeharitsuru;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Map;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ResponseCallback;
import unnamed.HttpHeader;
import unnamed.ArgumentValidator;
import unnamed.ErrorReporter;
import unnamed.ByteUtils;
import unnamed.ErrorCode;

public class SakashoNgWords {
  static {
    try {
      // Loads the native library once, when the class is initialised; all four native methods
      // below need it. A link failure is passed to SakashoSystem instead of propagating, so the
      // class still loads.
      System.loadLibrary("sakasho");
    } catch (UnsatisfiedLinkError e) {
      SakashoSystem.handleLoadLibraryError();
    }
  }

  /**
   * The private constructor blocks instantiation, since every member is static.
   */
  private SakashoNgWords() {
  }

  /**
   * 最新のNGワードを取得します。
   * @param responseCallback
   *    void onResponse(int responseCode, HttpHeader[]headers, byte[] body)
   *        {@link ResponseCallback}
   */
  public static void fetchNgWords(ResponseCallback responseCallback) {
    final SakashoRequest request = new SakashoRequest();
    // No httpMethod is set here, so the request keeps SakashoRequest's default, unlike
    // validateNgWords, which also attaches a body.
    request.url = "/v1/ng_words";
    request.send(new CookedResponseDelegate(responseCallback));
  }

  /**
   * サーバーに文字列チェックをリクエストします。
   * @param targets
   *      チェック対象のマップ
   * @param responseCallback
   *    void onResponse(int responseCode, HttpHeader[]headers, byte[] body)
   *        {@link ResponseCallback}
   */
  public static void validateNgWords(final Map<String, String> targets, final ResponseCallback responseCallback) {
    // A null or empty map is rejected before any request is built, and the callback receives
    // INVALID_ARGUMENT.
    if (targets == null || targets.size() == 0) {
      ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
      return;
    }
    // Wraps the map under a single key, so {"name":"abc"} is sent as {"targets":{"name":"abc"}}.
    final JSONObject targetRoot = new JSONObject();
    final JSONObject targetsJson = new JSONObject(targets);
    try {
      targetRoot.put("targets", targetsJson);
    } catch (JSONException e) {
      ErrorReporter.respondWithMessage(responseCallback, "System error");
      return;
    }
    final SakashoRequest request = new SakashoRequest();
    request.url = "/v1/ng_word_validation";
    request.httpMethod = 1;
    request.requestBody = new CookedRequestBody(targetRoot.toString());
    request.send(new CookedResponseDelegate(responseCallback));
  }

  /**
   * ローカルチェックを初期化します。 初期化とはローカルチェックの辞書を読み込むことです。
   * @param systemDicPath
   *            システム辞書フォルダのパス。
   * @param userDicPath
   *            ユーザ辞書ファイルのパス。不要な場合は空文字列を指定してください。
   * @param ngwordConfiguration
   *            NGワードの設定。以下のフォーマットのjsonのstringとしてください。
   * 
   *            <pre>
   *            {
   *            ng_words : [ &quot;csv_row&quot;, ... ],
   *            ng_tokens : [ &quot;token&quot;, ... ]
   *            }
   *            </pre>
   * 
   * @param responseCallback
   *    void onResponse(int responseCode, HttpHeader[]headers, byte[] body)
   *        {@link ResponseCallback}
   */
  public static void initializeNgWords(final String systemDicPath, final String userDicPath,
      final String ngwordConfiguration, ResponseCallback responseCallback) {
    // Only systemDicPath and the configuration must be non-empty; userDicPath may be null or
    // empty.
    try {
      ArgumentValidator.requireNonEmptyString(systemDicPath);
      ArgumentValidator.requireNonEmptyString(ngwordConfiguration);
    } catch (IllegalArgumentException e) {
      ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
      return;
    }

    // The checks run in order (exists, readable, directory), and the first one that fails decides
    // the error message.
    File f = new File(systemDicPath);
    if (!f.exists()) {
      ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, "systemDic: Directory not found");
      return;
    } else if (!f.canRead()) {
      ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, "systemDic: Cannot read");
      return;
    } else if (!f.isDirectory()) {
      ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, "systemDic MUST be directory");
      return;
    }

    // An omitted user dictionary is passed to the native side as null, so an empty string and null
    // behave the same.
    String userDicPathFixed = null;
    if (userDicPath != null && userDicPath.length() > 0) {
      File fu = new File(userDicPath);
      if (!fu.exists()) {
        ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, "userDic: File not found");
        return;
      } else if (!fu.canRead()) {
        ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, "userDic: Cannot read");
        return;
      } else if (!fu.isFile()) {
        ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, "userDic MUST be file");
        return;
      }
      userDicPathFixed = userDicPath;
    }
    try {
      final JSONObject json = new JSONObject(ngwordConfiguration);
      final String[] ngWords;
      {
        // isNull is true both for a missing key and for a JSON null, and either case yields an
        // empty array. A present value that is not an array is rejected.
        if (json.isNull("ng_words")) {
          ngWords = new String[0];
        } else {
          if (!(json.opt("ng_words") instanceof JSONArray)) {
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
          }
          final JSONArray jArray = json.getJSONArray("ng_words");
          ngWords = new String[jArray.length()];
          for (int i = 0; i < ngWords.length; ++i) {
            ngWords[i] = jArray.getString(i);
          }
        }
      }
      final String[] ngTokens;
      {
        // Unlike ng_words, ng_tokens is required. getJSONArray throws JSONException when the key
        // is missing or is not an array, which ends in INVALID_ARGUMENT. For example,
        // {"ng_tokens":[]} is accepted with zero words and zero tokens.
        final JSONArray jArray = json.getJSONArray("ng_tokens");
        ngTokens = new String[jArray.length()];
        for (int i = 0; i < ngTokens.length; ++i) {
          ngTokens[i] = jArray.getString(i);
        }
      }

      // The class lock keeps initialisation from overlapping validation, status checks or release
      // of the same native validator.
      synchronized (SakashoNgWords.class) {
        initializeValidator(systemDicPath, userDicPathFixed, ngWords, ngTokens);
      }
    } catch (JSONException e) {
      ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
      return;
    } catch (Exception e) {
      // Any failure that is not JSON-related, including one thrown by initializeValidator, is
      // reported as UNEXPECTED_ERROR with the exception's message.
      ErrorReporter.respondWithCode(responseCallback, ErrorCode.UNEXPECTED_ERROR, e.getMessage());
      return;
    }
    // This line is reached only when no check failed and the native initialisation returned
    // normally.
    responseCallback.onResponse(HttpURLConnection.HTTP_OK, new HttpHeader[] {}, ByteUtils.DEFAULT_BODY);
  }

  /**
   * ローカルで文字列チェックをリクエストします。
   * @param textStr
   *            チェック対象の文字列
   * @param responseCallback
   *    void onResponse(int responseCode, HttpHeader[]headers, byte[] body)
   *        {@link ResponseCallback}
   */
  public static void validateText(final String textStr, final ResponseCallback responseCallback) {
    // Only null is rejected here; an empty string is still passed to the native validator.
    if (textStr == null) {
      ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
      return;
    }
    try {
      boolean validateMessage;
      synchronized (SakashoNgWords.class) {
        validateMessage = validateWithValidator(textStr);
      }
      // A false result from the native check means an NG word was found.
      if (validateMessage == false) {
        ErrorReporter.respondWithCode(responseCallback, ErrorCode.NG_WORD_DETECTED, null);
        return;
      }
    } catch (Exception e) {
      // the native validator reports this code by throwing its message
      ErrorCode code = ErrorCode.VALIDATOR_ERROR;
      String message = null;
      // A message equal to VALIDATOR_ERROR's code string is reported as VALIDATOR_ERROR with no
      // message. Any other message, including null, becomes UNEXPECTED_ERROR and carries that
      // message.
      if (!code.code.equals(e.getMessage())) {
        code = ErrorCode.UNEXPECTED_ERROR;
        message = e.getMessage();
      }
      ErrorReporter.respondWithCode(responseCallback, code, message);
      return;
    }
    responseCallback.onResponse(HttpURLConnection.HTTP_OK, new HttpHeader[] {}, ByteUtils.DEFAULT_BODY);
  }

  /**
   * 初期化されたかを確認します。
   * @param responseCallback
   *    void onResponse(int responseCode, HttpHeader[]headers, byte[] body)
   *        {@link ResponseCallback}
   */
  public static void reportInitialized(ResponseCallback responseCallback) {
    // The callback is invoked while the class lock is still held, so other threads cannot
    // initialise or release the validator until it returns.
    synchronized (SakashoNgWords.class) {
      boolean initialized = isInitialized();
      JSONObject root = new JSONObject();
      try {
        // For example, an initialised validator produces the UTF-8 body {"is_initialized":true}.
        root.put("is_initialized", initialized);
        responseCallback.onResponse(HttpURLConnection.HTTP_OK, new HttpHeader[] {}, ByteUtils.toUtf8Bytes(root.toString()));
      } catch (JSONException e) {
        ErrorReporter.respondWithCode(responseCallback, ErrorCode.JSON_ERROR, null);
      }
    }
  }

  /**
   * Releases the validator and then always answers HTTP 200, because releaseValidator reports no
   * failure.
   */
  public static void releaseValidatorAndRespond(final ResponseCallback responseCallback) {
    releaseValidator();
    responseCallback.onResponse(HttpURLConnection.HTTP_OK, new HttpHeader[] {}, ByteUtils.DEFAULT_BODY);
  }

  /**
   * 文字列チェックを解放します。
   */
  public static void releaseValidator() {
    synchronized (SakashoNgWords.class) {
      // Runs under the same lock as initialisation and validation, so a release cannot happen in
      // the middle of a check.
      finishValidator();
    }
  }

  private static native void initializeValidator(String systemDic, String userDic, String[] ngWords, String[] ngTokens)
      throws Exception;

  private static native boolean isInitialized();

  private static native boolean validateWithValidator(String text) throws Exception;

  private static native void finishValidator();
}
