/*
 * Fetches the contents of one item set, with the precision used to display item and group-key
 * probabilities. The id must be a non-empty string and both digits must lie in 0 to 8; the id is
 * encoded into the path and the digits go in the query.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class ItemSetApi {
    private ItemSetApi() {
    }

    /**
     * アイテムセット内容の取得
     * @param itemSetId アイテムセットID
     * @param itemProbabilityDisplayDigit アイテム確率表示精度 (0～8)
     * @param groupKeyProbabilityDisplayDigit 抽選グループキーの確率表示精度 (0～8)
     * @param callback 実行後のコールバック
     */
    public static void getItemSetItems(String itemSetId, int itemProbabilityDisplayDigit, int groupKeyProbabilityDisplayDigit, ResponseCallback callback) {
        // itemSetId
        try {
            ArgumentValidator.requireNonEmptyString(itemSetId);
        } catch (IllegalArgumentException e) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // アイテム確率、抽選グループキー確率
        if (itemProbabilityDisplayDigit < 0 || itemProbabilityDisplayDigit > 8 || groupKeyProbabilityDisplayDigit < 0 || groupKeyProbabilityDisplayDigit > 8) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // URLエンコード
        itemSetId = UrlParams.urlEncode(itemSetId);

        SakashoRequest request = new SakashoRequest();
        // For id a with digits 2 and 3, the path is
        // /v3/item_set/a/items?item_probability_display_digit=2&group_key_probability_display_digit=3.
        request.url = "/v3/item_set/" + itemSetId + "/items?"
                + "item_probability_display_digit=" + itemProbabilityDisplayDigit
                + "&group_key_probability_display_digit=" + groupKeyProbabilityDisplayDigit;
        request.send(new CookedResponseDelegate(callback));
    }
}
