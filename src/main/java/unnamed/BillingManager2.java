/*
 * Front end for in-app purchases, product queries and virtual-currency calls. init creates one
 * shared BillingManager2, and its PaymentClient is read by setupBilling, the public-key callback,
 * currency 2 purchases, recovery and dispose, so init must run first and dispose ends that shared
 * state. Server calls build a path and query string and check their arguments first, reporting
 * argument errors through ErrorReporter on the caller's callback instead of throwing. Most calls
 * are sent with SakashoRequest and a CookedResponseDelegate, while currency 2 product lookups go
 * through PaymentClient.getResource. Setup, purchases and recovery do their work on the SDK worker
 * thread; the other requests are sent from the calling thread.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.net.HttpURLConnection;
import java.util.List;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager2 {
    static String logTag = "bs";

    /**
     * 課金システムクライアントのヘルパークラスです。
     */
    PaymentClient helper;

    /**
     * Set only by a successful setup result on this manager. A new init builds a manager where it
     * is false again.
     */
    boolean setupCompleted;

    /**
     * 課金処理管理クラスのインスタンスです。<br>
     * @see BillingManager2#init
     */
    static BillingManager2 instance;

    /**
     * 課金処理管理クラスのインスタンスを生成します。<br>
     * @param applicationContext アプリケーションのコンテキストを指定してください。<br>
     * @return 常にtrueを返却します。<br>
     */
    public static boolean init(final Context applicationContext) {
        // PurchaseFlow.reset runs before the shared instance is replaced. A repeated init also
        // drops the old manager, so its setupCompleted flag and client are no longer reached by
        // the static methods.
        PurchaseFlow.reset();

        //初期化
        instance = new BillingManager2(applicationContext);
        return true;
    }

    private BillingManager2(Context context) {
        // Each manager owns one PaymentClient built from the given context, and the billing
        // methods below reach the IabHelper through this field.
        helper = new PaymentClient(context);
    }

    /**
     * Public Keyを設定するためのコールバックを生成します。
     */
    public static JsonCallbackHolder.JsonCallback createPublicKeyListener() {
    	// The callback reads instance when the JSON arrives, not when the callback is created, so
    	// init must have run by then. The key is stored on the IabHelper only while the client
    	// still holds one.
    	return new JsonCallbackHolder.JsonCallback() {
			@Override
			public void onJsonResult(JSONObject json) throws JSONException
            {
                String base64EncodedPublicKey = JsonFieldReader.getStringOrNull(json, "android_game_base64_encoded_public_key");

                // Billingの準備
                PaymentClient client = instance.helper;
                if (client.helper != null) {
                    client.helper.publicKey = base64EncodedPublicKey;
                }

            }
        };
    }

    /**
     * 課金システムとの接続をオープンします。<br>
     * 他の全ての課金システムAPIを使用するには、これらを呼び出す前にこのメソッドを使用して、<br>
     * 課金システムサービスと接続する必要があります。<br>
     * このメソッドは非同期であり、処理完了前に複数回呼び出すことはできません。<br>
     * @param callback 実行後のコールバック
     */
    public static void setupBilling(ResponseCallback callback) {
        // This check runs on the calling thread before any worker work, so a finished setup
        // answers at once with 200, no headers and an empty body.
        if (instance.setupCompleted) {
            if (callback != null) {
                callback.onResponse(HttpURLConnection.HTTP_OK, new HttpHeader[0], ByteUtils.EMPTY);
            }
            return;
        }
        // Capturing the manager here keeps the worker bound to the instance that existed at call
        // time, so setupCompleted is set on that manager even if init replaces the shared instance
        // first.
        final BillingManager2 manager = BillingManager2.instance;
        SakashoSystem.runOnSdkWorker(new Runnable() {
            public void run() {
                // Debugビルドの設定
                PaymentClient client = manager.helper;
                boolean debugBuild = SakashoSystem.isDebugBuild();
                if (client.helper != null) {
                    IabHelper iabHelper = client.helper;
                    iabHelper.checkNotDisposed();
                    // Debug logging on the IabHelper follows SakashoSystem.isDebugBuild and is set
                    // before the service is bound.
                    iabHelper.debugLogging = debugBuild;
                }

                // 課金環境のセットアップ処理
                final IabHelper.OnIabSetupFinishedListener setupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
                    // Reached either from the service connection after bindService or directly
                    // below when no service resolves. Success marks the captured manager as set up
                    // and answers 200; failure reports BILLING_SETUP_FAILED with the result text.
                    public void onIabSetupFinished(ErrorDetail result) {
                        if (result.isSuccess()) {
                            manager.setupCompleted = true;
                            if (callback != null) {
                                // setupBilling()が正常に実行された場合、レスポンスコード200を返却
                                callback.onResponse(HttpURLConnection.HTTP_OK, new HttpHeader[0], ByteUtils.EMPTY);
                            }
                        } else {
                            ErrorReporter.respondWithCode(callback, ErrorCode.BILLING_SETUP_FAILED, "Failed to setup IAB: " + result);
                        }
                    }
                };
                if (client.helper != null) {
                    IabHelper iabHelper = client.helper;
                    iabHelper.checkNotDisposed();
                    // A helper that has already finished setup is rejected with
                    // IllegalStateException, which is thrown on the worker thread and not
                    // delivered to the callback.
                    if (iabHelper.setupDone) {
                        throw new IllegalStateException("IAB helper is already set up.");
                    }
                    // The connection is stored on the helper so that dispose can unbind it later,
                    // and it carries the listener that reports the outcome of the bind.
                    iabHelper.serviceConnection = new IabHelper.SetupServiceConnection(iabHelper, setupFinishedListener);
                    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                    // The explicit package limits the bind to the billing service in
                    // com.android.vending. queryIntentServices is checked first so that a device
                    // without that service fails through the listener instead of binding.
                    intent.setPackage("com.android.vending");
                    List<ResolveInfo> services = iabHelper.context.getPackageManager().queryIntentServices(intent, 0);
                    if (services != null && !services.isEmpty()) {
                        // The setup listener was passed to the connection above, so the result is
                        // reported from there, not here.
                        iabHelper.context.bindService(intent, iabHelper.serviceConnection, Context.BIND_AUTO_CREATE);
                        return;
                    }
                    // Reached when queryIntentServices returns null or an empty list.
                    // setupCompleted stays false, so a later setupBilling tries the whole setup
                    // again.
                    setupFinishedListener.onIabSetupFinished(new ErrorDetail(3, "Billing service unavailable on device."));
                }
            }
        });
    }

    /**
     * 課金処理管理クラスからクライアントヘルパークラスを取得します。<br>
     * @return 課金システムクライアントヘルパークラス
     */
    static PaymentClient getHelper() {
        // Package-level access to the shared PaymentClient. It reads instance directly, so init
        // must have run and dispose must not have.
        return instance.helper;
    }

    /**
     * 商品情報を取得します。
     * @param currencyId 通貨ID
     * @param productType 商品タイプ
     * @param masterGroupName 商品マスタグループ名(商品タイプがアイテムセットの場合のみ指定)
     * @param page 取得ページ番号（先頭ページは1)
     * @param ipp 取得する1ページあたりの商品数
     */
    public static void getProducts(int currencyId, Integer productGroupKey, int productType, String masterGroupName, int page, int ipp, ResponseCallback callback) {
        // Currency 0 means no currency was given, and currency 3 is refused here. Both checks
        // reply through the callback and send nothing; any other id, including 2, goes on to
        // requestProducts.
        if (currencyId == 0) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, "currencyId not specified");
            return;
        }
        if (currencyId == 3) {
            ErrorReporter.respondWithCode(callback, ErrorCode.UNSUPPORTED_CURRENCY, null);
            return;
        }

        // Passing false for withItemSetDetail is the only difference from
        // getProductsWithItemSetDetail, which runs the same checks. productGroupKey becomes the
        // label query parameter.
        requestProducts(currencyId, productGroupKey, productType, masterGroupName, page, ipp, false, callback);
    }

    /**
     * 商品マスタ情報を、アイテムセットの抽選アイテム詳細情報つきで取得します。
     * @param currencyId 通貨ID
     * @param label ラベル
     * @param productType 商品タイプ
     * @param masterGroupName 商品マスタグループ名(商品タイプがアイテムセットの場合のみ指定)
     * @param page 取得ページ番号（先頭ページは1)
     * @param ipp 取得する1ページあたりの商品数
     * @param callback 実行後のコールバック
     */
    public static void getProductsWithItemSetDetail(int currencyId, Integer label, int productType, String masterGroupName, int page, int ipp, ResponseCallback callback) {
        if (currencyId == 0) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, "currencyId not specified");
            return;
        }
        if (currencyId == 3) {
            ErrorReporter.respondWithCode(callback, ErrorCode.UNSUPPORTED_CURRENCY, null);
            return;
        }
        // Same checks as getProducts. Passing true adds with_item_set_detail=true to the query.
        requestProducts(currencyId, label, productType, masterGroupName, page, ipp, true, callback);
    }

    /**
     * 商品マスタ取得APIにリクエストを送信します。
     *
     * @param currencyId      通貨ID
     * @param label           ラベル。nullの場合は指定しない。
     * @param productType     商品タイプ
     * @param page            取得ページ番号
     * @param ipp             取得する1ページあたりの商品数
     * @param withItemSetDetail trueの場合、アイテムセット商品のアイテム詳細情報を取得する。
     * @param callback        API実行後のコールバック
     */
    private static void requestProducts(int currencyId, Integer label, int productType, String masterGroupName, int page, int ipp,
            boolean withItemSetDetail, ResponseCallback callback) {
        // For example, page 1, ipp 0, currency 99, label 1 and type 1 give
        // /v2/payment/products?page=1&ipp=0&currency_id=99&label=1&type=1.
        StringBuilder url = new StringBuilder();
        url.append("/v2/payment/products");

        // 必須パラメータ
        url.append("?page=").append(page);
        url.append("&ipp=").append(ipp);
        url.append("&currency_id=").append(currencyId != 2 ? currencyId : 3);      // 通貨ID 2は3として問い合わせる

        // 任意パラメータ
        if (label != null) {
            url.append("&label=").append(label);
        }

        // This check runs after the path and the required parameters are built but before anything
        // is sent. A master group name is accepted only with productType 3, so type 1 with name x
        // fails with INVALID_ARGUMENT and no request is made.
        if (masterGroupName != null && productType != 3) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, "Unsupported productType with masterGroupName: " + productType);
            return;
        }

        // Types 0 to 2 add only type. Type 3 also needs a non-empty, URL-encoded
        // master_group_name, and any other value, such as 4, is rejected. For currency 2, type 3,
        // name x and detail on, the query ends
        // currency_id=3&type=3&master_group_name=x&with_item_set_detail=true.
        switch (productType) {
            case 0:
            case 1:
            case 2:
                url.append("&type=").append(productType);
                break;

            case 3:
                try {
                    ArgumentValidator.requireNonEmptyString(masterGroupName);
                } catch (IllegalArgumentException e) {
                    ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, "masterGroupName required");
                    return;
                }
                url.append("&type=").append(productType);
                url.append("&master_group_name=").append(UrlParams.urlEncode(masterGroupName));
                break;

            default:
                ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, "Unsupported productType: " + productType);
                return;
        }

        if (withItemSetDetail) {
            url.append("&with_item_set_detail=true");
        }

        // Currency 2 goes through PaymentClient.getResource with a wrapping callback instead of
        // a SakashoRequest, even though its URL carries currency_id=3.
        if (currencyId == 2) {
            // The handler wraps the caller's callback and receives the result of
            // PaymentClient.getResource for the built path.
            SkuDetailsResponseHandler fallbackCallback = new SkuDetailsResponseHandler(callback);
            PaymentClient.getResource(url.toString(), fallbackCallback);
        } else {
            SakashoRequest request = new SakashoRequest();
            request.url = url.toString();
            // All other currencies are sent as a plain server request, with the caller's callback
            // handed to a CookedResponseDelegate for the reply.
            request.send(new CookedResponseDelegate(callback));
        }
    }

    /**
     * 仮想通貨との交換時に使用する商品の購入
     * @param productId 商品ID
     * @param quantity 数量
     * @param currencyId 使用通貨ID
     * @param callback 実行後のコールバック
     */
    public static void purchaseCurrency(final int productId, final int quantity, final int currencyId, final ResponseCallback callback) {
        // The whole currency dispatch, including the argument errors, is evaluated on the SDK
        // worker.
        SakashoSystem.runOnSdkWorker(new Runnable() {
            @Override
            public void run() {
                // Currency 2 goes through PurchaseFlow and the IabHelper-backed client. Any
                // quantity other than 1, such as 2, is refused before the purchase starts.
                if (currencyId == 2) {
                    if (quantity != 1) {
                        // quantityは1のみ許可
                        ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
                        return;
                    }

                    // instance is read when the worker runs, so by then init must have happened
                    // and dispose must not have.
                    PurchaseFlow.startPurchase(BillingManager2.instance.helper, productId, quantity, callback);
                    return;
                }

                // Dispatch order: 2 goes to PurchaseFlow, 3 is refused, and 100 and above go to
                // the server as a client virtual currency. Every remaining id, for example 0 or
                // 50, ends in UNSUPPORTED_CURRENCY at the bottom.
                if (currencyId == 3) {
                    ErrorReporter.respondWithCode(callback, ErrorCode.UNSUPPORTED_CURRENCY, null);
                    return;
                }

                if (currencyId >= 100) {
                    // クライアント仮想通貨
                    CurrencyPurchaseParams purchaseParams = new CurrencyPurchaseParams(productId, quantity, currencyId, callback);
                    new StringBuilder("currencyPurchase(").append(purchaseParams.productId).append(", ").append(purchaseParams.quantity).append(", ")
                            .append(purchaseParams.clientVirtualCurrencyId).append(")");

                    // The body carries product_id, quantity and client_virtual_currency_id. A
                    // JSONException while building it is reported with its message.
                    JSONObject requestData = new JSONObject();
                    try {
                        requestData.put("product_id", purchaseParams.productId);
                        requestData.put("quantity",   purchaseParams.quantity);
                        requestData.put("client_virtual_currency_id", purchaseParams.clientVirtualCurrencyId);
                    } catch (JSONException e) {
                        ErrorReporter.respondWithMessage(purchaseParams.callback, e.getMessage());
                        return;
                    }

                    SakashoRequest request = new SakashoRequest();
                    request.url = "/v2/virtual_currency";
                    request.httpMethod = 1;
                    request.requestBody = new CookedRequestBody(requestData.toString());
                    request.send(new CookedResponseDelegate(purchaseParams.callback));
                    return;
                }

                ErrorReporter.respondWithCode(callback, ErrorCode.UNSUPPORTED_CURRENCY, null);
                return;
            }
        });
    }

    /**
     * プレイヤーセーブデータを渡して仮想通貨との交換時に使用する商品の購入
     * @param productId 商品ID
     * @param quantity 数量
     * @param currencyId 使用通貨ID
     * @param targetKeys
     * @param playerDataJsonStr プレイヤーデータ
     * @param playerDataKeep プレイヤーデータキープ
     * @param callback 実行後のコールバック
     */
    public static void purchaseCurrencyWithPlayerData(final int productId, final int quantity, final int currencyId,
            final String[] targetKeys, final String playerDataJsonStr, final boolean playerDataKeep, final ResponseCallback callback) {
        SakashoSystem.runOnSdkWorker(new Runnable() {
            @Override
            public void run() {
                // Only ids of 100 or more are accepted here. Unlike purchaseCurrency, any lower
                // id, including 2 and 3, gets INVALID_ARGUMENT rather than UNSUPPORTED_CURRENCY.
                if (currencyId >= 100) {
                    // クライアント仮想通貨
                    CurrencyPurchaseParams purchaseParams = new CurrencyPurchaseParams(productId, quantity, currencyId, callback);
                    try {
                        // targetKeys are checked before the player data is parsed, so bad keys are
                        // reported ahead of bad JSON. Both cases end with an error on the callback
                        // and no request.
                        ArgumentValidator.requireNonEmptyStrings(targetKeys);
                    }   catch (IllegalArgumentException e) {
                        ErrorReporter.respondWithCode(purchaseParams.callback, ErrorCode.INVALID_ARGUMENT, null);
                        return;
                    }
                    new StringBuilder("currencyPurchase(").append(purchaseParams.productId).append(", ").append(purchaseParams.quantity).append(", ")
                            .append(purchaseParams.clientVirtualCurrencyId).append(")");

                    JSONObject playerData = null;
                    try {
                        // The player data must parse as a JSON object, and a JSONException here
                        // becomes INVALID_PLAYER_DATA. The parsed object is sent nested under
                        // player_saved_data.
                        playerData = new JSONObject(playerDataJsonStr);
                    } catch (JSONException e) {
                        ErrorReporter.respondWithCode(purchaseParams.callback, ErrorCode.INVALID_PLAYER_DATA, null);
                        return;
                    }

                    JSONObject requestData = new JSONObject();
                    try {
                        requestData.put("product_id", purchaseParams.productId);
                        requestData.put("quantity",   purchaseParams.quantity);
                        requestData.put("client_virtual_currency_id", purchaseParams.clientVirtualCurrencyId);
                        requestData.put("player_saved_data", playerData);
                    } catch (JSONException e) {
                        ErrorReporter.respondWithMessage(purchaseParams.callback, e.getMessage());
                        return;
                    }

                    // UrlParams.joinUrlEncoded joins the target keys with commas into one path
                    // segment, and dont_delete=true is always appended after it.
                    String paramKeysStr = UrlParams.joinUrlEncoded(targetKeys, ",");
                    SakashoRequest request = new SakashoRequest();
                    request.url = "/v2/virtual_currency" + "/" + paramKeysStr + "?dont_delete=" + true;
                    // playerDataKeep picks the method: true uses 1, as purchaseCurrency does, and
                    // false uses 4.
                    request.httpMethod = playerDataKeep ? 1 : 4;
                    request.requestBody = new CookedRequestBody(requestData.toString());
                    request.send(new CookedResponseDelegate(purchaseParams.callback));
                    return;
                }

                ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
                return;
            }
        });
    }

    /**
     * 段階的くじ商品のあたり表取得
     * @param lotProductId くじ商品ID
     * @param round 回数
     * @param callback 実行後のコールバック
     */
    public static void getBoxMaster(int lotProductId, int round, ResponseCallback callback) {
        SakashoRequest request = new SakashoRequest();
        // For example, lot product 5 and round 2 give
        // /v1/payment/lot_products/5/box_master?round=2. Neither value is checked before sending.
        request.url = "/v1/payment/lot_products" + "/" + lotProductId + "/box_master" + "?round=" + round;
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * くじ商品の現在のあたり状況を取得
     * @param lotProductId くじ商品ID
     * @param callback 実行後のコールバック
     */
    public static void getPlayerBox(int lotProductId, ResponseCallback callback) {
        SakashoRequest request = new SakashoRequest();
        request.url = "/v1/payment/lot_products/" + lotProductId + "/player_box";
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * くじ商品のプレイヤーボックスのアップグレード
     * @param lotProductId くじ商品ID
     * @param callback 実行後のコールバック
     */
    public static void upgradePlayerBox(int lotProductId, ResponseCallback callback) {
        SakashoRequest request = new SakashoRequest();
        // Same path as getPlayerBox with /upgrade added. It is sent with httpMethod 2 and no body.
        request.url = "/v1/payment/lot_products/" + lotProductId + "/player_box/upgrade";
        request.httpMethod = 2;
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * 仮想通貨の所持数を取得します。
     * @param targetCurrencyIds 取得対象の通貨IDの配列
     * @param callback 実行後のコールバック
     */
    public static void getVirtualCurrencyBalances(int[] targetCurrencyIds, ResponseCallback callback) {
        try {
            // requireNonEmptyInts signals bad input with IllegalArgumentException, which becomes
            // INVALID_ARGUMENT and stops the call before any URL is built.
            ArgumentValidator.requireNonEmptyInts(targetCurrencyIds);
        }   catch (IllegalArgumentException e) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("/v2/virtual_currency/balances/");
        // Ids are written in array order, with a comma before each one except the first, so {1, 2,
        // 100} gives /v2/virtual_currency/balances/1,2,100.
        for (int i = 0; i < targetCurrencyIds.length; i++) {
            if (i > 0) {
                urlBuilder.append(',');
            }
            urlBuilder.append(targetCurrencyIds[i]);
        }
        SakashoRequest request = new SakashoRequest();
        request.url = urlBuilder.toString();
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * 再復元の処理を行う。
     * @param queryAll trueの場合は通貨ID 99、falseの場合は通貨ID 98で商品を取得する
     * @param isRestore trueの場合はラベル1で商品を絞り込む
     * @param callback 実行後のコールバック
     */
    private static void runRecoveryProcess(final boolean queryAll, final boolean isRestore, final ResponseCallback callback) {
        // recoverPurchases passes queryAll true and isRestore false, which gives currency 99 with
        // no label. restorePurchases passes the reverse, which gives currency 98 with label=1.
        // Both ask for type 1, page 1 and ipp 0.
        int currencyId = queryAll ? 99 : 98;
        Integer label = isRestore ? Integer.valueOf(1) : null;

        // The product query passes through getProducts, whose checks do not stop 98 or 99, and is
        // sent as a normal server request. Its reply only decides which of the branches below
        // runs.
        getProducts(
                currencyId,
                label,
                1,
                null,   // masterGroupName,
                1,
                0,
                new ResponseCallback() {
                    @Override
                    public void onResponse(int code, HttpHeader[] headers, byte[] body) {
                        // On the reply that carries headers (the same overload setupBilling uses
                        // for its 200 result), the product body is not used. Instead,
                        // PurchaseFlow.runRecoveryProcess runs on the SDK worker with the shared
                        // client, queryAll and the caller's callback, so the caller hears from
                        // PurchaseFlow rather than from the product query.
                        SakashoSystem.runOnSdkWorker(new Runnable() {
                            @Override
                            public void run() {
                                PurchaseFlow.runRecoveryProcess(instance.helper, queryAll, callback);
                            }
                        });
                    }

                    @Override
                    public void onResponse(int code, String contentType, byte[] body) {
                        // The reply that carries a String is forwarded unchanged, and recovery
                        // does not start.
                        if (callback != null) {
                            callback.onResponse(code, contentType, body);
                        }
                    }

                    @Override
                    public int getResponseCode() {
                        // With no caller callback, 0 is reported as the response code.
                        if (callback != null) {
                            return callback.getResponseCode();
                        }
                        return 0;
                    }
                });
    }

    /**
     * クライアント自前でのレシートの正答/誤答の判定を行う
     * @param receiptData レシート
     * @return 正答であるとtrue
     */
    public static boolean verifyPurchaseData(final String receiptData) {
        // The check is left entirely to PaymentClient.hasTransaction, and no server call is made
        // here.
        return PaymentClient.hasTransaction(receiptData);
    }

    /**
     * 課金システムとの接続をクローズします。
     * このBillingManagerクラスの操作が終了したらこのメソッドを呼び出し、<br>
     * インスタンスのリソースをクリーンアップする必要があります。<br>
     */
    public static void dispose() {
        // Does nothing when no instance exists.
        if (instance != null) {
            // PaymentClientの後始末。
            if (instance.helper != null) {
                PaymentClient client = instance.helper;
                IabHelper iabHelper = client.helper;
                // setupDone is cleared and the service is unbound before the context and
                // connection are set to null, because unbindService needs both. disposed is then
                // set on the helper.
                iabHelper.setupDone = false;
                if (iabHelper.serviceConnection != null && iabHelper.context != null) {
                    iabHelper.context.unbindService(iabHelper.serviceConnection);
                }
                iabHelper.disposed = true;
                iabHelper.context = null;
                iabHelper.serviceConnection = null;
                iabHelper.service = null;
                iabHelper.purchaseListener = null;
                // The helper is detached from both the client and the manager, and then the shared
                // instance is dropped. init must run again before setupBilling, currency 2
                // purchases, recovery or getHelper.
                client.helper = null;
                instance.helper = null;
            }

            instance = null;
        }
    }

    /**
     * アイテムセットごとの課金グループ合計購入数取得
     * @param itemSetIds アイテムセットID配列(カンマ区切りで複数指定)
     * @param callback 実行後のコールバック
     */
    public static void getProductsBoughtQuantityByGroup(int[] itemSetIds, ResponseCallback callback) {
        // itemSetIds
        try {
            ArgumentValidator.requireNonEmptyInts(itemSetIds);
        } catch (IllegalArgumentException e) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // 複数のアイテムセットIDを連結
        String itemSetIdsParam = ByteUtils.join(itemSetIds, ",");

        SakashoRequest request = new SakashoRequest();
        request.url = "/v2/payment/products_bought_quantity_by_group" + "/" + itemSetIdsParam;

        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * 再復元の処理を行う。
     * @param callback 実行後のコールバック
     */
    public static void recoverPurchases(ResponseCallback callback) {
        runRecoveryProcess(true, false, callback);
    }

    /**
     * 復元の処理を行う。
     * @param callback 実行後のコールバック
     */
    public static void restorePurchases(ResponseCallback callback) {
        runRecoveryProcess(false, true, callback);
    }

    /**
     * 課金情報を取得します。
     * @param cursor カーソル
     * @param callback 実行後のコールバック
     */
    public static void getPayments(String cursor, ResponseCallback callback) {
        // The cursor is the only input and is not checked. It is encoded before being placed in
        // the query string.
        String encodedCursor = UrlParams.urlEncode(cursor);

        SakashoRequest request = new SakashoRequest();
        request.url = "/v2/payment" + "?cursor=" + encodedCursor;
        request.httpMethod = 0;
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * 仮想通貨の所持数を失効日つきで取得します。
     * @param targetCurrencyIds 取得対象の通貨IDの配列
     * @param callback 実行後のコールバック
     */
    public static void getVirtualCurrencyBalancesWithExpiredAt(int[] targetCurrencyIds, ResponseCallback callback) {
        try {
            ArgumentValidator.requireNonEmptyInts(targetCurrencyIds);
        }   catch (IllegalArgumentException e) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        String currencyIdsParam = ByteUtils.join(targetCurrencyIds, ",");

        SakashoRequest request = new SakashoRequest();
        // Same validation and id joining as getBoughtQuantities, sent to the
        // balances_with_expired_at path.
        request.url = "/v2/virtual_currency/balances_with_expired_at" + "/" + currencyIdsParam;
        request.httpMethod = 0;
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * 商品ID配列で購入数取得
     * @param targetProductIds 商品ID配列(カンマ区切りで複数指定)
     * @param callback 実行後のコールバック
     */
    public static void getBoughtQuantities(int[] targetProductIds, ResponseCallback callback) {
        // productIds
        try {
            ArgumentValidator.requireNonEmptyInts(targetProductIds);
        } catch (IllegalArgumentException e) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        String productIdsParam = ByteUtils.join(targetProductIds, ",");

        SakashoRequest request = new SakashoRequest();
        request.url = "/v2/payment/bought_quantity" + "/" + productIdsParam;
        request.httpMethod = 0;
        request.send(new CookedResponseDelegate(callback));
    }
}
