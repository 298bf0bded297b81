/*
 * Exposes the payment calls. The verify, purchase and restore flows share one lazily built
 * BillingManager held in a static field. Verify and purchase are queued with runInBackground,
 * while restore starts its recovery directly. The subscription status fetch is also queued but
 * takes no billing client. reset ends and drops the shared client, so the next getClient call
 * builds a new one from the system context. History, purchased-count and continuation-bonus calls
 * send plain requests with the callback wrapped in a response delegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class PlatformPaymentApi {
    private static BillingManager client;

    /**
     * Creates the manager on first use and returns the same instance until reset clears the field.
     */
    private static BillingManager getClient() {
        if (client == null) {
            client = new BillingManager(SakashoSystem.getContext());
        }
        return client;
    }

    /**
     * The request object binds the shared client and callback, and the runnable carries the
     * platform path and the developer payload into the background job.
     */
    public static void verifyPurchase(String developerPayload, ResponseCallback callback) {
        ProductListRequest request = new ProductListRequest(getClient(), callback);
        SakashoSystem.runInBackground(new ProductListRunnable(request, "/v1/platform_payment/google", developerPayload));
    }

    public static void purchaseSku(String sku, ResponseCallback callback) {
        // The purchase flow keeps the client, callback and platform path, and the task adds the
        // SKU to buy.
        PurchaseFlow2 purchaseFlow2 = new PurchaseFlow2(getClient(), callback, "/v1/platform_payment/google");
        SakashoSystem.runInBackground(new PurchaseFlow2.PurchaseTask(purchaseFlow2, sku));
    }

    public static void restorePurchases(ResponseCallback callback) {
        PurchaseFlow2 purchaseFlow2 = new PurchaseFlow2(getClient(), callback, "/v1/platform_payment/google");
        // Recovery is started directly, not through SakashoSystem.runInBackground like the other flows.
        purchaseFlow2.recoverPurchases();
    }

    public static void fetchSubscriptionStatus(ResponseCallback callback) {
        // This flow is built from the callback alone and does not touch the shared billing client.
        SubscriptionStatusFetcher fetcher = new SubscriptionStatusFetcher(callback);
        SakashoSystem.runInBackground(new SubscriptionStatusRunnable(fetcher, "/v1/platform_payment/google"));
    }

    /**
     * The connection is ended only while it reports ready. Both references are nulled in either
     * case, so a later flow reconnects through a new manager.
     */
    public static void reset() {
        if (client != null) {
            if (client.billingClient.isReady()) {
                client.billingClient.endConnection();
            }
            client.billingClient = null;
            client = null;
        }
    }

    /**
     * 支払い履歴取得
     * <p>
     * 指定した年月の支払い履歴を取得します。
     *
     * @param year     確認する年
     * @param month    確認する月
     * @param callback レスポンス処理
     */
    public static void fetchPaymentHistory(int year, int month, ResponseCallback callback) {
        StringBuilder url = new StringBuilder();
        url.append("/v1/platform_payment/payment_histories");

        // クエリ文字列
        url.append("?year=").append(year);
        // Year and month are appended unchecked, so any int, including zero or a negative value,
        // goes into the query as is.
        url.append("&").append("month=").append(month);

        // リクエスト
        SakashoRequest sr = new SakashoRequest();
        sr.url = url.toString();
        sr.httpMethod = 0;
        sr.send(new CookedResponseDelegate(callback));
    }

    /**
     * 購入済み個数取得
     * <p>
     * プロダクトIDごとの購入済み個数を取得します。
     *
     * @param productId プロダクトID
     * @param callback  レスポンス処理
     */
    public static void fetchPurchasedCount(String productId, ResponseCallback callback) {
        try {
            unnamed.ArgumentValidator.requireNonEmptyString(productId);
        } catch (IllegalArgumentException e) {
            unnamed.ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // The product ID is encoded before it becomes the last path segment.
        String encodedProductId = "/" +unnamed.UrlParams.urlEncode(productId);

        StringBuilder url = new StringBuilder();
        url.append("/v1/platform_payment/purchased_count");
        url.append(encodedProductId);

        SakashoRequest sr = new SakashoRequest();
        sr.url = url.toString();
        sr.httpMethod = 0;
        sr.send(new CookedResponseDelegate(callback));
    }

    /**
     * 定期購入の継続ボーナスをリクエストします。
     *
     * @param callback レスポンス処理
     */
    public static void fetchContinuationBonus(ResponseCallback callback) {
        StringBuilder url = new StringBuilder();
        url.append("/v1/platform_payment/google/subscription_continuation_bonus");

        SakashoRequest sr = new SakashoRequest();
        sr.url = url.toString();
        // Method code 1 with no body set, unlike postAchievements, which pairs the same code with
        // a JSON body.
        sr.httpMethod = 1;
        sr.send(new CookedResponseDelegate(callback));
    }

}
