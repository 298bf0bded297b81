/*
 * Runs one step of a chain of recovery jobs for purchases or transactions left incomplete. Each
 * task is built with the task created before it, and the constructor links the two both ways.
 * Running a task resolves its transaction, then consumes the purchase, updates or closes the
 * transaction, or fails. Each of these outcomes calls finish, which schedules the previous task in
 * the background. The chain therefore runs from the last-created task back to the first, and the
 * first hands the whole ordered list to its RecoveryListener.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

class RecoveryTask implements Runnable {
    static final String TAG = "bk";
    // 入力値
    private PaymentClient billing;
    /**
     * True when reached from a restore; a restored task never asks the server to close or update a
     * transaction.
     */
    private boolean fromRestore;
    /**
     * May start null and be filled from the purchase's developer payload in run.
     */
    PaymentClient.Transaction transaction;
    private Purchase purchase;
    // 処理結果
    String errorMessage;
    /**
     * Set to the server's close response body, or to "{}" for a restored purchase. errorMessage is
     * set only when closing fails for a reason other than the item being already owned.
     */
    String responseJson;
    private RecoveryTask previous;
    private RecoveryTask next;
    // このタスクの最終結果
    boolean finished;
    // すべてのタスクが完了したら使う
    private RecoveryListener callback;

    RecoveryTask(final PaymentClient billing, final boolean fromRestore,
                 final PaymentClient.Transaction transaction, final Purchase purchase,
                 final RecoveryListener callback,
                 final RecoveryTask previous) {
        this.billing = billing;
        this.fromRestore = fromRestore;
        this.transaction = transaction;
        this.purchase = purchase;
        this.callback = callback;
        this.previous = previous;
        if (previous != null) {
            previous.next = this;
        }
    }

    @Override
    public void run() {
        new StringBuilder("Process IncompletedTransaction(transaction=").append(this.transaction)
                .append(", purchase=").append(this.purchase).append(")");
        // A purchase with no known transaction tries to rebuild one from the developer payload; if
        // that fails outside a restore, the payment type decides the path.
        if (this.transaction == null && this.purchase != null) {
            // developerPayloadから復元を試みる
            this.transaction = PaymentClient.Transaction.parse(this.purchase.developerPayload);
            if (this.transaction == null) {
                if (!fromRestore) {
                    new StringBuilder("SakashoSystem.getPaymentType() ")
                            .append(SakashoSystem.getPaymentType());
                    switch (SakashoSystem.getPaymentType()) {
                        case V1:
                            runPaymentV1();
                            return;
                        // V2, like the default case, falls through with a null transaction to
                        // finish(false) below.
                        case V2:
                            // V2は現状このリカバリ処理の対応外
                            break;
                        // Mixed asks the server which payment version this sku uses: payment_v1 is
                        // consumed as in V1, while payment_v2 and unreadable JSON finish with
                        // false.
                        case Mixed:
                            String sku = this.purchase.sku;
                            String path = "/v1/platform_payment/product_payment_version/" + sku;
                            SakashoRequest request = new SakashoRequest();
                            request.url = path;
                            request.httpMethod = 0;
                            request.send(new CookedResponseDelegate(new ResponseCallback() {
                                @Override
                                public int getResponseCode() {
                                    return 0;
                                }

                                @Override
                                public void onResponse(int httpStatus, HttpHeader[] headers, byte[] responseData) {
                                    try {
                                        String paymentVersion = new JSONObject(ByteUtils.toUtf8String(responseData))
                                                .getString("payment_version");
                                        if (paymentVersion.equals("payment_v1")) {
                                            runPaymentV1();
                                        } else if (paymentVersion.equals("payment_v2")) {
                                            // V2は現状このリカバリ処理の対応外
                                            finish(false);
                                        }
                                    } catch (JSONException e) {
                                        finish(false);
                                    }
                                }

                                @Override
                                public void onResponse(int errorCode, String type, byte[] responseData) {
                                    new StringBuilder("Sakasho request onError. errorCode: ").append(type)
                                            .append(", this: ").append(this);
                                    finish(false);
                                }
                            }));
                            return;
                        default:
                            break;
                    }
                }
            } else {
                new StringBuilder("Restored Sakasho's transaction information from developer payload: ")
                        .append(this.transaction);
            }
        }
        // A transaction without a purchase is dangling. A restore counts it as done; otherwise the
        // server's update result becomes the task result.
        if (this.transaction != null) {
            if (this.purchase == null) {
                // Dangling transaction
                if (this.fromRestore) {
                    finish(true);
                    return;
                }
                PurchaseFlow.updateTransaction(this.transaction.productId, this.transaction.transactionId,
                        this.transaction.recoveryAction,
                        new PaymentClient.BooleanCallback() {
                            @Override
                            public void onResult(boolean isSuccess) {
                                finish(isSuccess);
                            }
                        });
                return;
            }
            // A restored purchase with a transaction is treated as recovered without contacting
            // the server, with an empty JSON object as its response.
            if (this.fromRestore) {
                this.responseJson = "{}";
                finish(true);
                return;
            }
            PurchaseFlow.closeTransaction(this.billing,
                    this.transaction.productId,
                    this.transaction.transactionId,
                    this.transaction.platformPrice,
                    this.transaction.platformPriceAmountMicros,
                    this.transaction.platformCurrencyCode,
                    this.purchase, true, new ResponseCallback() {
                        @Override
                        public int getResponseCode() {
                            return 0;
                        }

                        @Override
                        public void onResponse(int httpStatus, HttpHeader[] headers, byte[] responseData) {
                            responseJson = ByteUtils.toUtf8String(responseData);
                            finish(true);
                        }

                        @Override
                        public void onResponse(int errorCode, String type, byte[] responseData) {
                            String errorJson = ErrorJsonBuilder.resolveErrorCode(type, responseData);
                            // An already-owned error counts as recovered, so errorMessage stays
                            // null in that case.
                            if (PurchaseFlow.isItemAlreadyOwnedError(errorJson)) {
                                finish(true);
                                return;
                            }
                            errorMessage = errorJson;
                            finish(false);
                        }
                    });
        } else {
            finish(false);
        }
    }

    /**
     * Consumes the purchase and marks the task finished with true once consumption completes.
     */
    final void runPaymentV1() {
        PurchaseFlow.consumePurchase(this.billing, this.purchase, new PaymentClient.Completion() {
            @Override
            public void onComplete() {
                finish(true);
            }
        });
    }

    /**
     * Records the result, then hands control backwards. With tasks A, B and C created in that
     * order, running C finishes into B and B into A. A, having no previous task, walks next from
     * itself to build [A, B, C] for the listener. Only that first task's callback is ever called.
     */
    private void finish(final boolean result) {
        this.finished = result;
        if (previous != null) {
            SakashoSystem.runInBackground(previous);
        } else {
            List<RecoveryTask> tasks = new ArrayList<RecoveryTask>();
            RecoveryTask task = this;
            while (task != null) {
                tasks.add(task);
                task = task.next;
            }
            callback.onChainReady(tasks);
        }
    }
    interface RecoveryListener {
        void onChainReady(List<RecoveryTask> tasks);
    }

    /**
     * Returns null when the task has no purchase, as with a dangling transaction.
     */
    public final String getSku() {
        String sku = null;
        if (this.purchase != null) {
            sku = this.purchase.sku;
        }
        return sku;
    }
}
