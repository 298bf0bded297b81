/*
 * Fetches entries by key. The keys are checked, then URL-encoded and joined with commas into one
 * path segment under /v2/information/key/, and the server reply is handed to the callback.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * keyでお知らせ情報や初期配布情報を取得するためのAPI
 */
public final class InformationKeyApi {
    /**
     * keyでお知らせ情報や初期配布情報を取得します。
     * @param keys お知らせ情報や初期配布情報のkey（配列）
     * @param callback 実行後のコールバック
     */
    public static void getInformationByKeys(String[] keys, ResponseCallback callback) {
        // keys
        try {
            // An IllegalArgumentException from this check ends the call with INVALID_ARGUMENT, and
            // nothing is sent.
            ArgumentValidator.requireNonEmptyStrings(keys);
        } catch (IllegalArgumentException e) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        // URLエンコード
        String joinedEncodedKeys = UrlParams.joinUrlEncoded(keys, ",");

        SakashoRequest request = new SakashoRequest();
        request.url = "/v2/information/key/" + joinedEncodedKeys;
        request.send(new CookedResponseDelegate(callback));
    }
}
