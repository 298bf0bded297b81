package unnamed;

/**
 * クライアント仮想通貨の購入時に用いられるパラメータをもつ
 */
public class CurrencyPurchaseParams {
    private static String TAG = "bt";

    /**
     * Each field is final and set once in the constructor. The callback is stored exactly as
     * passed, even when it is null.
     */
    final int productId;
    final int quantity;
    final int clientVirtualCurrencyId;
    final ResponseCallback callback;

    /**
     * コンストラクタ
     * @param productId 商品ID
     * @param quantity 数量
     * @param clientVirtualCurrencyId クライアント仮想通貨ID
     * @param callback API実行後のコールバック
     */
    public CurrencyPurchaseParams(int productId, int quantity, int clientVirtualCurrencyId, ResponseCallback callback) {
        this.productId = productId;
        this.quantity = quantity;
        this.callback = callback;
        this.clientVirtualCurrencyId = clientVirtualCurrencyId;
    }
}
