/*
 * Runs an in-app purchase end to end and a recovery pass for purchases left unfinished.
 * startPurchase fetches the product from the server, reads its platform product id, sets up
 * billing, queries the store price, saves a local transaction record and posts the transaction to
 * the server to get a transaction_id, then starts the purchasing activity and a watchdog thread.
 * launchPurchaseFlow then opens the store purchase with a payload built from that transaction, and
 * on success closeTransaction sends the receipt to the server and consumePurchase consumes the
 * item. The static fields, guarded by the class lock, hold one shared slot: tryStart claims it,
 * finishPurchaseFlow releases it, and every error branch releases it before answering the caller.
 * runRecoveryProcess uses the same slot to load saved transactions and the store inventory, chain
 * RecoveryTask objects and report which products succeeded or failed.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.obtarel.sakasho.app.SakashoIabPurchasingActivity;
import jp.obtarel.sakasho.core.SakashoSystem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static fields hold one process-wide purchase slot, while each instance carries a single run's
 * client, callback, quantity and transaction.
 */
public class PurchaseFlow {

    static String TAG = "bp";

    /**
     * Set by tryStart and cleared by finishPurchaseFlow or reset; while it is true, any new
     * startPurchase or runRecoveryProcess call is turned away with PURCHASE_IN_PROGRESS.
     */
    private static boolean purchaseInProgress = false;
    /**
     * A one-shot token for each run: tryStart clears it, the first tryClaimLaunch sets it, and
     * later claims fail until the next tryStart.
     */
    private static boolean launchClaimed = false;
    /**
     * The flow that launchPurchaseFlow, deliverErrorResult and handlePurchasingResult act on; it
     * is null when idle and also during recovery, since recovery starts with null.
     */
    private static PurchaseFlow currentInstance = null;
    /**
     * The Activity handed to launchPurchaseFlow, kept so that finishPurchaseFlow can finish it
     * when the run ends.
     */
    private static Activity activity = null;

    /**
     * Carries the product id, platform product id, price fields, server transaction id and
     * recovery action from one callback to the next, and is what saveTransaction stores.
     */
    final PaymentClient.Transaction transaction;
    PaymentClient paymentClient;
    final ResponseCallback callback;
    /**
     * Used only in the body posted to the server; the store purchase itself does not receive it.
     */
    final int quantity;

    /**
     * Only startPurchase builds flows; every transaction field except productId keeps its default
     * until the callbacks fill it in.
     */
    private PurchaseFlow(PaymentClient paymentClient, int productId, int quantity, ResponseCallback callback) {
        transaction = new PaymentClient.Transaction();
        this.paymentClient = paymentClient;
        this.transaction.productId = productId;
        this.quantity = quantity;
        this.callback = callback;
    }

    /**
     * Unlike finishPurchaseFlow, this does not finish the stored activity and leaves
     * launchClaimed unchanged.
     */
    static void reset() {
        purchaseInProgress = false;
        currentInstance = null;
        activity = null;
    }

    /**
     * Each step waits for the previous one's callback: product fetch, billing setup, SKU query,
     * local save, server post, then activity start. Results always reach the caller through
     * callback, never by return value, and a null callback just drops them.
     */
    public static void startPurchase(final PaymentClient paymentClient, int productId, final int quantity, final ResponseCallback callback) {
        final PurchaseFlow purchaseFlow = new PurchaseFlow(paymentClient, productId, quantity, callback);
        // A refused start leaves the shared state untouched, so the flow already running keeps its
        // slot and this new instance is simply discarded.
        if(!tryStart(purchaseFlow))
        {
            ErrorReporter.respondWithCode(callback, ErrorCode.PURCHASE_IN_PROGRESS, null);
            return;
        }

        // The product id goes into the path, so product 42 requests
        // /v2/payment/product/42?currency_id=3.
        PaymentClient.getResource("/v2/payment/product/" + purchaseFlow.transaction.productId + "?currency_id=3", new ResponseCallback() {
            // Each wrapper callback in this class hands back the caller's response code, or 0 when
            // there is no caller callback.
            @Override
            public int getResponseCode() {
                if (callback != null) {
                    return callback.getResponseCode();
                } else {
                    return 0;
                }
            }

            @Override public void onResponse(int i, HttpHeader[] headers, byte[] bytes) {
                // The body must be JSON holding a "product" object; a missing object or unparsable
                // text both end up in JSONException.
                String responseJson = ByteUtils.toUtf8String(bytes);

                JSONObject product = null;
                try {
                    product = new JSONObject(responseJson).getJSONObject("product");
                } catch (JSONException e) {
                    purchaseFlow.finishPurchaseFlow();
                    ErrorReporter.respondWithCode(callback, ErrorCode.JSON_ERROR, null);
                    return;
                }

                purchaseFlow.transaction.platformProductId = JsonFieldReader.optStringOr(product, "platform_product_id", null);
                // Both a missing field, which gives null, and a blank one such as "  ", which
                // trims to length 0, end the flow before billing is touched.
                if(purchaseFlow.transaction.platformProductId == null || purchaseFlow.transaction.platformProductId.trim().length() == 0)
                {
                    purchaseFlow.finishPurchaseFlow();
                    ErrorReporter.respondWithCode(callback, ErrorCode.PLATFORM_PRODUCT_ID_MISSING, null);
                    return;
                }

                // The success callback only says that setup completed; whether billing can
                // actually be used is checked next through getHelperStatus.
                BillingManager2.setupBilling(new ResponseCallback() {
                    @Override
                    public int getResponseCode() {
                        if (callback != null) {
                            return callback.getResponseCode();
                        } else {
                            return 0;
                        }
                    }

                    @Override public void onResponse(int i, HttpHeader[] headers, byte[] bytes) {
                        // A null helper status counts as billing being unavailable, even though
                        // setup reported success.
                        if (paymentClient.getHelperStatus() == null) {
                            purchaseFlow.finishPurchaseFlow();
                            ErrorReporter.respondWithCode(callback, ErrorCode.IAB_UNAVAILABLE, null);
                            return;
                        }

                        // Only the single platform id is queried, so the result map is read back
                        // with that same key.
                        ArrayList<String> productIds = new ArrayList<String>();
                        productIds.add(purchaseFlow.transaction.platformProductId);

                        final PurchaseFlow task = purchaseFlow;
                        if(!purchaseFlow.paymentClient.queryProductDetails(productIds, new IabHelper.SkuDetailsListener() {
                            @Override
                            public final void onSkuDetailsFinished(ErrorDetail result, Map<String, SkuDetails> skuDetailsMap) {
                                // When the query fails, skuDetails stays null and the failure
                                // message later carries the result.
                                SkuDetails skuDetails = null;

                                if (result.isFailure()) {
                                    new StringBuilder("querySkuDetails error: ").append(result);
                                } else {
                                    skuDetails = skuDetailsMap.get(task.transaction.platformProductId);
                                }

                                int platformPrice = PaymentClient.parsePrice(skuDetails);
                                // A parsed price of 0 is treated as a failure; otherwise the
                                // micros amount and currency code come from the same SkuDetails
                                // object as the price.
                                if(platformPrice != 0)
                                {
                                    purchaseFlow.transaction.platformPrice = platformPrice;
                                    purchaseFlow.transaction.platformPriceAmountMicros = skuDetails.priceAmountMicros;
                                    purchaseFlow.transaction.platformCurrencyCode = skuDetails.priceCurrencyCode;
                                }
                                else
                                {
                                    purchaseFlow.finishPurchaseFlow();

                                    ErrorReporter.respondWithCode(callback, ErrorCode.IAB_FAILURE, "Failed to get price: " + result);
                                    return;
                                }

                                // The body has the form
                                // {"product_id":42,"quantity":1,"price":P,"price_amount_micros":M,"currency_code":C},
                                // with P, M and C taken from the store details above.
                                JSONObject data = new JSONObject();
                                try {
                                    data.put("product_id", purchaseFlow.transaction.productId);
                                    data.put("quantity", purchaseFlow.quantity);
                                    data.put("price", purchaseFlow.transaction.platformPrice);
                                    data.put("price_amount_micros", purchaseFlow.transaction.platformPriceAmountMicros);
                                    data.put("currency_code", purchaseFlow.transaction.platformCurrencyCode);
                                } catch (JSONException e2) {
                                    purchaseFlow.finishPurchaseFlow();

                                    ErrorReporter.respondWithMessage(callback, "Can't build json object: " + e2.getMessage());
                                    return;
                                }
                                String requestJson = data.toString();
                                // Action 1 is stored in the local record before the server
                                // transaction is created. If this save fails, nothing is posted,
                                // so no server transaction is made without a local record for
                                // runRecoveryProcess to load.
                                purchaseFlow.transaction.recoveryAction = 1;
                                if(!PaymentClient.saveTransaction(false, purchaseFlow.transaction))
                                {
                                    purchaseFlow.finishPurchaseFlow();

                                    ErrorReporter.respondWithCode(callback, ErrorCode.TRANSACTION_SAVE_FAILED, null);
                                    return;
                                }

                                // A successful reply must carry transaction_id; it becomes part of
                                // the payload that launchPurchaseFlow sends later.
                                PaymentClient.postTransaction(requestJson, new ResponseCallback() {
                                    @Override
                                    public int getResponseCode() {
                                        if (callback != null) {
                                            return callback.getResponseCode();
                                        } else {
                                            return 0;
                                        }
                                    }

                                    @Override public void onResponse(int i, HttpHeader[] headers, byte[] bytes) {
                                        String responseJson = ByteUtils.toUtf8String(bytes);

                                        try {
                                            JSONObject responseJsonObj = new JSONObject(responseJson);
                                            // getString throws when the key is missing, so a reply
                                            // without transaction_id goes to failPurchase, which
                                            // reports action 1 for this transaction.
                                            purchaseFlow.transaction.transactionId = responseJsonObj.getString("transaction_id");
                                        } catch (JSONException e) {
                                            purchaseFlow.failPurchase(1, ErrorCode.JSON_ERROR, null);
                                            return;
                                        }

                                        // The second save passes true and now includes the server
                                        // transaction id, so the record can be matched to the
                                        // server transaction later.
                                        PaymentClient.saveTransaction(true, purchaseFlow.transaction);

                                        // The purchasing activity is started only once
                                        // transaction_id has been set on the transaction and
                                        // saved. That means launchPurchaseFlow builds its payload
                                        // from a filled-in transaction.
                                        final Activity currentActivity = SakashoSystem.getActivity();
                                        currentActivity.startActivity(new Intent(currentActivity.getApplicationContext(), SakashoIabPurchasingActivity.class));

                                        // The watchdog runs on its own thread, which is why its
                                        // timeout report is posted back through runOnSdkWorker and
                                        // not sent from here.
                                        Thread thread = new Thread(new Runnable() {
                                            public void run() {
                                                // Wait up to 5 seconds for the flag to be set
                                                long before = System.currentTimeMillis();
                                                // This polls every 100 ms, so at most about 50
                                                // times, until some caller has claimed the launch
                                                // through tryClaimLaunch or 5000 ms have passed.
                                                // An InterruptedException is swallowed, so an
                                                // interrupt does not end the wait early.
                                                while (!isLaunchClaimed() && (System.currentTimeMillis() - before) < 5000) {
                                                    try {
                                                        Thread.sleep(100);
                                                    } catch (InterruptedException e) {
                                                    }
                                                }

                                                boolean abort = false;
                                                // If nobody claimed the launch during the wait, this
                                                // call claims it and succeeds, and the purchase is
                                                // ended as timed out. If another caller already
                                                // holds it, the call returns false and the flow
                                                // keeps running.
                                                if (tryClaimLaunch()) {
                                                    abort = true;
                                                }

                                                if (abort) {
                                                    // Ending the flow here also finishes any activity
                                                    // that launchPurchaseFlow registered in the
                                                    // meantime.
                                                    purchaseFlow.finishPurchaseFlow();

                                                    SakashoSystem.runOnSdkWorker(new Runnable() {
                                                        public void run() {
                                                            ErrorReporter.respondWithCode(callback, ErrorCode.PURCHASE_TIMEOUT, null);
                                                            return;
                                                        }
                                                    });
                                                } else {
                                                    // Another caller holds the launch claim, so this
                                                    // thread ends and leaves the flow's outcome to
                                                    // whoever claimed it.
                                                    SakashoSystem.isDebugLogEnabled();
                                                }
                                            }
                                        });
                                        thread.start();
                                    }

                                    // Error path of the post. The local record is removed only
                                    // when the error code is neither CONNECTION_ERROR nor
                                    // CONNECTION_TIMEOUT. On those two codes the server state is
                                    // unknown, so the record stays for runRecoveryProcess.
                                    @Override public void onResponse(int i, String s, byte[] bytes) {
                                        String error = ErrorJsonBuilder.resolveErrorCode(s, bytes);
                                        if(isRecoverableError(error))
                                        {
                                            PaymentClient.removeTransaction(purchaseFlow.transaction.productId);
                                        }
                                        purchaseFlow.finishPurchaseFlow();
                                        if (callback != null) {
                                            // The caller receives the resolved error code, not the
                                            // raw string s.
                                            callback.onResponse(i, error, bytes);
                                        }
                                    }
                                });
                            }
                        })) {
                            // The SKU query returned false, meaning it did not start, so the flow
                            // ends here.
                            purchaseFlow.finishPurchaseFlow();

                            ErrorReporter.respondWithCode(callback, ErrorCode.IAB_FAILURE, "Failed to begin querying sku details");
                        }
                    }

                    // Billing setup failed; the status and body are passed on unchanged after the
                    // slot is released.
                    @Override public void onResponse(int i, String s, byte[] bytes) {
                        purchaseFlow.finishPurchaseFlow();
                        if (callback != null) {
                            callback.onResponse(i, s, bytes);
                        }
                    }
                });
            }

            // The product fetch failed; the error is forwarded as received after the slot is
            // released.
            @Override public void onResponse(int i, String s, byte[] bytes) {
                new StringBuilder("getPlatformProductId() failed: responseCode=").append(i).append(", errorCode=").append(s).append(", body=").append(ByteUtils.toUtf8String(bytes));
                purchaseFlow.finishPurchaseFlow();
                if (callback != null) {
                    callback.onResponse(i, s, bytes);
                }
            }
        });
    }

    /**
     * Synchronized on the class lock, so it cannot interleave with tryStart or finishPurchaseFlow.
     * It does nothing when no purchase flow is current, which includes any time recovery runs.
     */
    public synchronized static void launchPurchaseFlow(final Activity activity) {
        final PurchaseFlow purchaseFlow = currentInstance;
        if (purchaseFlow == null) return;

        // Stored before launching, so that any later finishPurchaseFlow, whether success, failure
        // or timeout, closes this activity.
        PurchaseFlow.activity = activity;
        PaymentClient paymentClient = purchaseFlow.paymentClient;
        String platformProductId = purchaseFlow.transaction.platformProductId;

        IabHelper.PurchaseListener listener = new IabHelper.PurchaseListener() {

            @Override
            public final void onPurchaseFinished(ErrorDetail result, Purchase info) {
                // On success the receipt goes to the server with recovery false. Both server
                // outcomes end the flow first and then forward the response to the original
                // callback unchanged.
                if (result.isSuccess()) {
                    closeTransaction(purchaseFlow.paymentClient,
                            purchaseFlow.transaction.productId,
                            purchaseFlow.transaction.transactionId,
                            purchaseFlow.transaction.platformPrice,
                            purchaseFlow.transaction.platformPriceAmountMicros,
                            purchaseFlow.transaction.platformCurrencyCode,
                            info,
                            false,
                            new ResponseCallback() {
                                @Override
                                public int getResponseCode() {
                                    if (purchaseFlow.callback != null) {
                                        return purchaseFlow.callback.getResponseCode();
                                    } else {
                                        return 0;
                                    }
                                }
                                @Override
                                public void onResponse(int i, HttpHeader[] headers, byte[] bytes) {
                                    purchaseFlow.finishPurchaseFlow();
                                    if (purchaseFlow.callback != null) {
                                        purchaseFlow.callback.onResponse(i, headers, bytes);
                                    }
                                }
                                @Override
                                public void onResponse(int i, String s, byte[] bytes) {
                                    purchaseFlow.finishPurchaseFlow();
                                    if (purchaseFlow.callback != null) {
                                        purchaseFlow.callback.onResponse(i, s, bytes);
                                    }
                                }
                            }
                    );
                    return;
                }

                boolean isCanceled;
                // Store responses 1 and -1005 are handled as a user cancel; any other failing
                // response is handled as a billing failure.
                switch (result.response) {
                case 1:
                case -1005:
                    isCanceled = true;
                    break;
                default:
                    isCanceled = false;
                    break;
                }

                if (isCanceled) {
                    // A cancel changes the recorded action to 0 and saves it before failPurchase
                    // reports that same 0 to the server. The local record is dropped only if the
                    // server accepts the report.
                    purchaseFlow.transaction.recoveryAction = 0;
                    PaymentClient.saveTransaction(true, purchaseFlow.transaction);
                    purchaseFlow.failPurchase(0, ErrorCode.PURCHASE_CANCELED, null);
                    return;
                } else {
                    // A non-cancel failure leaves the local record as saved, with recoveryAction
                    // still 1, so a later runRecoveryProcess can load it.
                    purchaseFlow.finishPurchaseFlow();

                    ErrorReporter.respondWithCode(purchaseFlow.callback, ErrorCode.IAB_FAILURE, "Purchase flow failed: " + result);
                }

            }
        };

        PaymentClient.Transaction transaction = purchaseFlow.transaction;
        // Fields are joined with colons: product 42, transaction t1, price 120, micros 120000000
        // and currency JPY give "42:t1:120:120000000:JPY", and a null field shows as "null".
        String developerPayload = transaction.productId + ":" + transaction.transactionId + ":" + transaction.platformPrice + ":" + transaction.platformPriceAmountMicros + ":" + transaction.platformCurrencyCode;

        // When the store purchase cannot even begin, failPurchase reports action 1 and ends the
        // flow.
        if(!paymentClient.launchPurchaseFlow(activity, platformProductId, listener, developerPayload)) {
            purchaseFlow.failPurchase(1, ErrorCode.IAB_FAILURE, "Failed to begin launching purchase flow");
        }
    }

    /**
     * Feeds handleActivityResult a synthetic result (request 10001, RESULT_OK, RESPONSE_CODE
     * -1012) for the current flow. It returns false with no current flow, otherwise whatever the
     * helper returns.
     */
    public synchronized static boolean deliverErrorResult()
    {
        PurchaseFlow purchaseFlow = currentInstance;
        if (purchaseFlow == null) return false;
        return purchaseFlow.paymentClient.handleActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", -1012));
    }

    /**
     * Passes the purchasing activity's result to the current flow's client; with no current flow
     * it returns false and the result is dropped.
     */
    public synchronized static boolean handlePurchasingResult(int requestCode, int resultCode, Intent data)
    {
        PurchaseFlow purchaseFlow = currentInstance;
        if (purchaseFlow == null) return false;

        return purchaseFlow.paymentClient.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * This reports recoveryAction to the server for this transaction. The local record is removed
     * only when updateTransaction reports success. The flow is finished and the error is
     * delivered whether or not the server call succeeds, always in that order.
     */
    private void failPurchase(int recoveryAction, final ErrorCode error, final String errorMessage)
    {
        // The ids are read when this method is called; the callback reads productId again from the
        // same transaction.
        int productId = transaction.productId;
        String transactionId = transaction.transactionId;

        updateTransaction(Integer.valueOf(productId), transactionId, recoveryAction, new PaymentClient.BooleanCallback() {
            public final void onResult(boolean success) {
                if (success) {
                    PaymentClient.removeTransaction(PurchaseFlow.this.transaction.productId);
                }

                finishPurchaseFlow();

                ErrorReporter.respondWithCode(callback, error, errorMessage);
            }
        });
    }

    /**
     * Sends the receipt and signature to the server for transactionId, adding "recovery": true
     * only when recovery is set. On success the local record is removed and the purchase consumed
     * before callback gets HTTP 200 with the server body. TRANSACTION_ALREADY_CLOSED,
     * TRANSACTION_NOT_FOUND or TRANSACTION_ALREADY_CANCELED also remove and consume but still pass
     * the error on, and any other error keeps the record.
     */
    static void closeTransaction(final PaymentClient paymentClient, final int productId, final String transactionId, Integer platformPrice, Long platformPriceAmountMicros, String platformCurrencyCode, final Purchase purchase, final boolean recovery, final ResponseCallback callback)
    {
        JSONObject data = new JSONObject();
        try {
            JSONObject iab = new JSONObject();
            iab.put("signature", purchase.signature);
            iab.put("receipt", purchase.originalJson);
            // Each price field starts as JSONObject.NULL and is replaced only when its argument is
            // non-null, so all three keys are always present. platformPrice 120 gives 120 as a
            // long, and a null platformCurrencyCode gives JSON null.
            Object obj = JSONObject.NULL;
            iab.put("platform_price", obj);
            if (platformPrice != null) obj = Long.valueOf(platformPrice.longValue());
                iab.put("platform_price", obj);
                obj = JSONObject.NULL;
                iab.put("platform_price_amount_micros", obj);
                if (platformPriceAmountMicros != null) obj = Long.valueOf(platformPriceAmountMicros.longValue());
                    iab.put("platform_price_amount_micros", obj);
                    obj = JSONObject.NULL;
                    iab.put("platform_currency_code", obj);
                    if (platformCurrencyCode != null) obj = platformCurrencyCode;
                        iab.put("platform_currency_code", obj);
                        data.put("iab", iab);
                        if(recovery)
                        {
                            data.put("recovery", true);
                        }
        } catch (JSONException e2) {
            // A JSON build failure returns before any server call, so the local record and the
            // purchase are left as they were.
            ErrorReporter.respondWithMessage(callback, "Can't build json object: " + e2.getMessage());
            return;
        }
        String requestJson = data.toString();
        PaymentClient.updateTransaction(transactionId, requestJson, new ResponseCallback() {
            @Override
            public int getResponseCode() {
                if (callback != null) {
                    return callback.getResponseCode();
                } else {
                    return 0;
                }
            }

            @Override public void onResponse(int i, HttpHeader[] headers, final byte[] bytes) {
                // The record is removed before consuming, so the consume result cannot leave it
                // behind.
                PaymentClient.removeTransaction(productId);

                consumePurchase(paymentClient, purchase,
                    new PaymentClient.Completion() {
                        public void onComplete() {
                            if (callback != null) {
                                boolean consumeSuccess = true;
                                if (consumeSuccess) {
                                    // The caller sees HTTP 200, an empty header array and the
                                    // server body.
                                    callback.onResponse(HttpURLConnection.HTTP_OK, new HttpHeader[0], bytes);
                                } else {
                                    callback.onResponse(0, (String) null, bytes);
                                }
                            }
                        }
                    });
            }

            @Override public void onResponse(final int i, String s, final byte[] bytes) {
                final String error = ErrorJsonBuilder.resolveErrorCode(s, bytes);
                // These codes mean the server already settled the transaction, so the item is
                // consumed and the local record dropped, but the caller still receives the error
                // code.
                if(isItemAlreadyOwnedError(error))
                {
                    PaymentClient.removeTransaction(productId);

                    consumePurchase(paymentClient, purchase,
                        new PaymentClient.Completion() {
                            public void onComplete() {
                                if (callback != null) {
                                    boolean consumeSuccess = false;
                                    if (consumeSuccess) {
                                        callback.onResponse(HttpURLConnection.HTTP_OK, new HttpHeader[0], bytes);
                                    } else {
                                        callback.onResponse(i, error, bytes);
                                    }
                                }
                            }
                        });
                    return;
                }
                // Any other server error keeps the local record and only forwards the resolved
                // error code.
                if (callback != null) {
                    callback.onResponse(i, error, bytes);
                }
            }
        });
    }

    /**
     * Every branch shown calls completion: items of type "subs" skip the consume, and a consume
     * that succeeds, fails with response 8, fails otherwise or cannot start all continue. Callers
     * therefore go on regardless of the consume outcome.
     */
    static void consumePurchase(final PaymentClient paymentClient, final Purchase purchase, final PaymentClient.Completion completion)
    {
        if(purchase.itemType == "subs")
        {
            completion.onComplete();
            return;
        }
        if(!paymentClient.consumeItem(purchase, new IabHelper.ConsumeListener() {
            @Override public void onConsumeFinished(Purchase purchase, ErrorDetail result) {
                if (result.isSuccess()) {
                    completion.onComplete();
                } else if (result.response == 8) {
                    completion.onComplete();
                } else {
                    completion.onComplete();
                }
            }
        })){
            completion.onComplete();
            return;
        }
    }

    /**
     * Reports a recovery action to the server and reduces the reply to a boolean. Success gives
     * true, and so do the three already-settled codes, because the server no longer needs the
     * report. Any other error gives false, and callers then keep the local record.
     */
    static void updateTransaction(Integer productId, String transactionId, final int recoveryAction, final PaymentClient.BooleanCallback callback) {
        int intProductId = productId.intValue();
        PaymentClient.updateTransactionAction(intProductId, transactionId, recoveryAction, new ResponseCallback() {

            @Override public void onResponse(int i, HttpHeader[] headers, byte[] bytes) {
                callback.onResult(true);
            }

            @Override public void onResponse(int i, String s, byte[] bytes) {
                String error = ErrorJsonBuilder.resolveErrorCode(s, bytes);

                if(isItemAlreadyOwnedError(error))
                {
                    callback.onResult(true);
                    return;
                }
                callback.onResult(false);
            }

            @Override
            public int getResponseCode() {
                // No caller callback exists here, so the response code is always 0.
                return 0;
            }
        });
    }

    /**
     * Returns true for every code except CONNECTION_ERROR and CONNECTION_TIMEOUT, including null,
     * since equals(null) is false. Callers remove the local record on true.
     */
    static boolean isRecoverableError(String error)
    {
        return !ErrorCode.CONNECTION_ERROR.code.equals(error) && !ErrorCode.CONNECTION_TIMEOUT.code.equals(error);
    }

    /**
     * True only for TRANSACTION_ALREADY_CLOSED, TRANSACTION_NOT_FOUND or
     * TRANSACTION_ALREADY_CANCELED; null gives false.
     */
    static boolean isItemAlreadyOwnedError(String error)
    {
        return ErrorCode.TRANSACTION_ALREADY_CLOSED.code.equals(error) || ErrorCode.TRANSACTION_NOT_FOUND.code.equals(error) || ErrorCode.TRANSACTION_ALREADY_CANCELED.code.equals(error);
    }

    /**
     * Only one purchase or recovery may run at a time, guarded by the class lock. Recovery passes
     * null, so currentInstance stays null, and launchPurchaseFlow and handlePurchasingResult do
     * nothing while recovery runs. launchClaimed is cleared for every new run so the wait
     * loop starts from false.
     */
    private static synchronized boolean tryStart(final PurchaseFlow purchaseFlow)
    {
        if(PurchaseFlow.purchaseInProgress)
        {
            return false;
        }

        PurchaseFlow.purchaseInProgress = true;
        PurchaseFlow.currentInstance = purchaseFlow;
        PurchaseFlow.launchClaimed = false;
        return true;
    }

    /**
     * This is static, so it clears the global state whichever flow is current, and the
     * instance-style calls elsewhere behave the same way. It also finishes the activity registered
     * by launchPurchaseFlow. launchClaimed is left as is until the next tryStart.
     */
    static synchronized void finishPurchaseFlow()
    {
        PurchaseFlow.purchaseInProgress = false;
        PurchaseFlow.currentInstance = null;
        if(PurchaseFlow.activity != null)
        {
            PurchaseFlow.activity.finish();
            PurchaseFlow.activity = null;
        }
    }

    /**
     * A test-and-set under the class lock, so in each run exactly one caller gets true and every
     * other caller gets false until tryStart clears the flag.
     */
    public static synchronized boolean tryClaimLaunch()
    {
        if(PurchaseFlow.launchClaimed)
        {
            return false;
        }

        PurchaseFlow.launchClaimed = true;
        return true;
    }

    /**
     * Synchronized so that the watchdog thread's polling sees a claim made on another thread.
     */
    static synchronized boolean isLaunchClaimed()
    {
        return PurchaseFlow.launchClaimed;
    }

    /**
     * Takes the shared slot with no current flow, sets up billing, loads saved transactions and
     * queries the inventory. It then builds a RecoveryTask for each saved transaction and for each
     * inventory purchase with no saved transaction. The JSON reply depends on recover: true lists
     * recoverable products, false gives success and error arrays.
     */
    public static void runRecoveryProcess(final PaymentClient paymentClient, final boolean recover, final ResponseCallback callback) {
        if(!tryStart(null))
        {
            ErrorReporter.respondWithCode(callback, ErrorCode.PURCHASE_IN_PROGRESS, null);
            return;
        }

        BillingManager2.setupBilling(new ResponseCallback() {
            @Override
            public int getResponseCode() {
                if (callback != null) {
                    return callback.getResponseCode();
                } else {
                    return 0;
                }
            }

            @Override public void onResponse(int i, HttpHeader[] headers, byte[] bytes) {
                // As in startPurchase, a null helper status after setup counts as billing being
                // unavailable.
                if (paymentClient.getHelperStatus() == null) {
                    PurchaseFlow.finishPurchaseFlow();
                    ErrorReporter.respondWithCode(callback, ErrorCode.IAB_UNAVAILABLE, null);
                    return;
                }

                // Loaded once, before the inventory query; the listener below uses this snapshot.
                final List<PaymentClient.Transaction> transactions = PaymentClient.loadTransactions();

                if(!paymentClient.queryInventory(new IabHelper.InventoryListener() {
                    @Override
                    public final void onQueryInventoryFinished(ErrorDetail result, final Inventory inventory) {
                        // An inventory query failure ends the run before any task is built, so no
                        // saved records change.
                        if (result.isFailure()) {
                            PurchaseFlow.finishPurchaseFlow();
                            ErrorReporter.respondWithCode(callback, ErrorCode.IAB_FAILURE, "Failed to query inventory: " + result);
                            return;
                        }

                        SakashoSystem.runOnPlatformThread(new Runnable() {
                            public void run() {
                                RecoveryTask.RecoveryListener t = new RecoveryTask.RecoveryListener() {
                                    @Override
                                    public final void onChainReady(List<RecoveryTask> tasks) {
                                        JSONArray succeeded = new JSONArray();
                                        JSONArray failed = new JSONArray();
                                        // Tasks with a null transaction appear in neither array.
                                        // Finished tasks go to succeeded and the rest to failed
                                        // with their errorMessage as recovery_error_code.
                                        for (RecoveryTask task : tasks) {
                                            PaymentClient.Transaction transaction = task.transaction;
                                            if (transaction != null) {
                                                if (task.finished) {
                                                    // When recover is true, finished transactions keep
                                                    // their local record and their entries carry no
                                                    // response. When it is false, the record is removed
                                                    // and the parsed server response is attached.
                                                    if (recover) {
                                                        SakashoSystem.isDebugLogEnabled();
                                                    } else {
                                                        PaymentClient.removeTransaction(transaction.productId);
                                                    }
                                                    String responseJson = task.responseJson;
                                                    // A finished task with a null responseJson appears
                                                    // in neither array.
                                                    if (responseJson != null) {
                                                        try {
                                                            JSONObject product = new JSONObject();
                                                            product.put("product_id", transaction.productId);
                                                            if (!recover) {
                                                                    product.put("response", new JSONObject(responseJson));
                                                                }
                                                            succeeded.put(product);
                                                        } catch (JSONException e) {
                                                            new StringBuilder("[SKIP] Can't put into successed json: product_id=").append(transaction.productId).append(", platform_product_id=").append(task.getSku()).append(", responseJson=").append(responseJson);
                                                        }
                                                    } else {
                                                        new StringBuilder("responseJson is null: product_id=").append(transaction.productId);
                                                    }
                                                } else {
                                                    try {
                                                        JSONObject product = new JSONObject();
                                                        product.put("product_id", transaction.productId);
                                                        product.put("recovery_error_code", task.errorMessage);
                                                        failed.put(product);
                                                    } catch (JSONException e) {
                                                        new StringBuilder("[SKIP] Can't put into failed json: product_id=").append(transaction.productId).append(", platform_product_id=").append(task.getSku()).append(", error_code=").append(task.errorMessage);
                                                    }
                                                }
                                            }
                                        }

                                        // The slot is released before the callback runs, so the
                                        // callback can start another purchase or recovery at once.
                                        PurchaseFlow.finishPurchaseFlow();

                                        if (callback != null) {
                                            try {
                                                JSONObject data = new JSONObject();
                                                if (recover) {
                                                    // aborted_transaction_exists counts every task,
                                                    // including those without a stored transaction. An
                                                    // empty chain gives false and an empty
                                                    // recoverable_products array.
                                                    data.put("aborted_transaction_exists", tasks.size() > 0);
                                                    data.put("recoverable_products", succeeded);
                                                } else {
                                                    data.put("success", succeeded);
                                                    data.put("error", failed);
                                                }
                                                callback.onResponse(HttpURLConnection.HTTP_OK, new HttpHeader[0], ByteUtils.toUtf8Bytes(data.toString()));
                                            } catch (JSONException e) {
                                                ErrorReporter.respondWithCode(callback, ErrorCode.JSON_ERROR, null);
                                                return;
                                            }
                                        }
                                    }
                                };
                                // Starts from every SKU in the inventory; SKUs matched by a saved
                                // transaction are removed, and whatever is left becomes a task
                                // with a null transaction.
                                Set<String> remaining = new HashSet(new ArrayList(inventory.purchaseMap.keySet()));
                                RecoveryTask task = null;

                                for (PaymentClient.Transaction transaction : transactions) {
                                    Purchase purchase = inventory.getPurchase(transaction.platformProductId);

                                    // Each task receives the previously built one, so they form a
                                    // chain. task ends as the last one built, and only that one is
                                    // run.
                                    task = new RecoveryTask(paymentClient, recover, transaction, purchase, t, task);
                                    remaining.remove(transaction.platformProductId);
                                }

                                // Purchases in the inventory without a stored transaction
                                for (String productId : remaining) {
                                    task = new RecoveryTask(paymentClient, recover, null, inventory.getPurchase(productId), t, task);
                                }
                                // With no saved transactions and no inventory purchases, the
                                // listener is called directly with an empty list and no task is
                                // run.
                                if (task == null) {
                                    t.onChainReady(Collections.<RecoveryTask>emptyList());
                                    return;
                                }
                                task.run();
                            }
                        });
                    }
                })){
                    // The inventory query did not start, so the slot is released and an
                    // IAB_FAILURE is reported.
                    PurchaseFlow.finishPurchaseFlow();
                    ErrorReporter.respondWithCode(callback, ErrorCode.IAB_FAILURE, "Failed to begin querying inventory");
                    return;
                }
            }

            // Billing setup failed; the slot is released and the error forwarded unchanged.
            @Override  public void onResponse(int i, String s, byte[] bytes) {
                PurchaseFlow.finishPurchaseFlow();
                if (callback != null) {
                    callback.onResponse(i, s, bytes);
                }
            }

        });
    }
}
