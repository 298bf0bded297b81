/*
 * Stand-in for Google's Play Billing library (com.android.billingclient.api), not the real one: only
 * the members this project calls. It talks to the stand-in store (PlayStore), which answers unpaid:
 * a purchase ends cancelled unless code among the tests has set the SKU paid.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private boolean pendingPurchases;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            pendingPurchases = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchases) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new BillingClient(context, listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /** Connects to the store; the listener hears the result on the main thread. */
    public void startConnection(final BillingClientStateListener stateListener) {
        onMain(new Runnable() {
            @Override
            public void run() {
                PlayStore.connected(true);
                ready = true;
                stateListener.onBillingSetupFinished(new BillingResult(PlayStore.OK, ""));
            }
        });
    }

    public void endConnection() {
        if (ready) {
            ready = false;
            PlayStore.connected(false);
        }
    }

    /** The store's owned purchases of one type (not yet consumed). */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(disconnected(), null);
        }
        return new Purchase.PurchasesResult(new BillingResult(PlayStore.OK, ""), PlayStore.owned(skuType));
    }

    /** Details of the asked SKUs the store knows under the asked type; the others are left out. */
    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        onMain(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    responseListener.onSkuDetailsResponse(disconnected(), null);
                    return;
                }
                List<SkuDetails> found = new ArrayList<>();
                for (String sku : params.skus) {
                    SkuDetails details = PlayStore.details(sku);
                    if (details != null && details.getType().equals(params.type)) {
                        found.add(details);
                    }
                }
                responseListener.onSkuDetailsResponse(new BillingResult(PlayStore.OK, ""), found);
            }
        });
    }

    /**
     * Runs the store's purchase for the flow's SKU; the purchases listener hears how it ended on
     * the main thread.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult result;
        final List<Purchase> purchases = new ArrayList<>();
        if (!ready) {
            result = disconnected();
        } else {
            result = PlayStore.purchase(context.getPackageName(), params, purchases);
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(result, purchases.isEmpty() ? null : purchases);
            }
        });
        return result;
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        onMain(new Runnable() {
            @Override
            public void run() {
                BillingResult result = ready ? PlayStore.consume(params.purchaseToken) : disconnected();
                consumeListener.onConsumeResponse(result, params.purchaseToken);
            }
        });
    }

    private static BillingResult disconnected() {
        return new BillingResult(PlayStore.SERVICE_DISCONNECTED, "Not connected to the store");
    }

    private static void onMain(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
