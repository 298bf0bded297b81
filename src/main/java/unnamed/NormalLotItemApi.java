/*
 * Fetches the items of a normal lot product for a given number of draws, with no argument checks.
 * For lot 7 and quantity 10, the path is /v1/normal_lot_product/normal_lot_items/7?quantity=10.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class NormalLotItemApi {
    private NormalLotItemApi() {}

    /**
     * 通常くじアイテムの取得
     * @param lotProductId くじ商品ID
     * @param quantity 抽選回数
     * @param callback 実行後のコールバック
     */
    public static void getNormalLotItems(int lotProductId, int quantity, ResponseCallback callback) {
        SakashoRequest request = new SakashoRequest();
        request.url = "/v1/normal_lot_product/normal_lot_items/" + lotProductId
                + "?quantity=" + quantity;
        request.send(new CookedResponseDelegate(callback));
    }
}
