package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * APIs for category.
 *
 */
public final class AnnouncementCategoryApi {

    /**
     * A method to get the information of announcement category list.
     *
     *
     * カテゴリのリスト情報を取得する。
     * @param categoryKeys カテゴリKey設定
     * @param lang 言語
     * @param callback コールバック
     */
    public static void fetchCategories(final String[] categoryKeys,
                                              final String lang,
                                       final ResponseCallback callback) {

        // バリデーション
        try {
            // Invalid keys end the call with INVALID_ARGUMENT before any URL is built.
            ArgumentValidator.requireNonEmptyStrings(categoryKeys);
        } catch (final IllegalArgumentException e) {

            // エラーイベントの発行
            ErrorReporter.respondWithCode(
                    callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // リクエストURLの組み立て
        StringBuilder url = new StringBuilder();
        url.append("/v2/announcement/categories");
        url.append("?category_unique_keys=");
        // Keys are joined with commas. lang, by contrast, is appended as given with no encoding,
        // so "ja" adds "&lang=ja".
        url.append(UrlParams.joinUrlEncoded(
                categoryKeys, ","));
        if (lang != null) {
            url.append("&lang=");
            url.append(lang);
        }

        // リクエストの生成
        SakashoRequest request = new SakashoRequest();
        request.url = url.toString();
        request.httpMethod = 0;

        // リクエストの送信
        request.send(new CookedResponseDelegate(callback));
    }

}
