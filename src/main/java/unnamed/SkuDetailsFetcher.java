/*
 * Looks up store details for a list of SKUs, first making sure the player session and the billing
 * client are ready. Each step follows the same sequence on the inherited state: startWaiting,
 * start the asynchronous work, awaitResponse, markReady, then read state.getResult(). The billing
 * callbacks onResult and onSkuDetailsResult close a step with finish. Billing failures are
 * reported to callback with BILLING_ERROR and then surface to the caller as SkuQueryException.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class SkuDetailsFetcher extends StatefulTask implements BillingManager.BillingResultCallback, BillingManager.SkuDetailsCallback {

    /**
     * Code 0 in the response code means success. Any other code reports BILLING_ERROR, and the details are
     * not stored.
     */
    @Override
    public void onSkuDetailsResult(com.android.billingclient.api.BillingResult result, Map<String, com.android.billingclient.api.SkuDetails> details) {
        String.format("onQuerySkuDetailsFinished retult: %s", result.getResponseCode());
        if (result.getResponseCode() != 0) {
            String.format("iabResult.getMessage(): %s", result.getDebugMessage());
            ErrorReporter.respondWithCode(
                    callback, ErrorCode.BILLING_ERROR, "Failed to query sku details");
            finish(false);
            return;
        }

        this.skuDetails = details;
        finish(true);
    }

    public SkuDetailsFetcher(BillingManager helper, ResponseCallback callback) {
        this.billingHelper = helper;
        this.callback = callback;
    }

    /**
     * Closes the wait that ensureInitialized opens before startSetup; code 0 is success, and any
     * other code is reported before finish(false).
     */
    @Override
    public void onResult(com.android.billingclient.api.BillingResult result) {
        String.format("onBillingSetupFinished result: %s", result.getResponseCode());

        if (result.getResponseCode() == 0) {
            finish(true);
        } else {
            String.format("Problem setting up in-app billing: %s", result.getResponseCode());
            ErrorReporter.respondWithCode(
                callback, ErrorCode.BILLING_ERROR, String.format("Failed to setup IAB: %s", result.getDebugMessage()));
            finish(false);
        }
    }

    /**
     * Runs two queries one after the other, and a failure of either throws. Subscription details
     * are added into the in-app map, replacing any entry with the same SKU.
     */
    public final Map<String, com.android.billingclient.api.SkuDetails> fetchAllSkuDetails(List<String> skus) throws SkuQueryException {
        Map<String, com.android.billingclient.api.SkuDetails> inApps = fetchSkuDetails(skus, SkuType.IN_APP);
        inApps.putAll(fetchSkuDetails(skus, SkuType.SUBS));
        return inApps;
    }

    public final Map<String, com.android.billingclient.api.SkuDetails> fetchSkuDetails(final List<String> skus, final SkuType type)
            throws SkuQueryException {
        String.format("START fetchSkuDetails skus.size(): %d", skus.size());
        ensureInitialized();
        startWaiting();
        SakashoSystem.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> skuList = new ArrayList<String>(skus.size());
                skuList.addAll(skus);
                // When querySkuDetails returns false this branch finishes the step itself;
                // otherwise onSkuDetailsResult does.
                boolean result = billingHelper.querySkuDetails(skuList, type.toString(), SkuDetailsFetcher.this);
                if (!result) {
                    ErrorReporter.respondWithCode(
                            callback, ErrorCode.BILLING_ERROR, "Failed to begin querying sku details");
                    finish(false);
                }
            }
        });
        awaitResponse();
        markReady();

        // Returns the map stored by onSkuDetailsResult for this query; each query replaces the
        // field.
        if (state.getResult()) {
            String.format(
                    "END fetchSkuDetails. isSucceeded: %s", state.getResult());
            return skuDetails;
        } else {
            throw new SkuQueryException("querySkuDetailsAsync() failed");
        }
    }

    public enum SkuType {
        IN_APP,
        SUBS;

        @Override
        public String toString() {
            // These strings are the type argument passed to querySkuDetails.
            switch (this) {
                case IN_APP:
                    return "inapp";
                case SUBS:
                    return "subs";
                default:
                    return null;
            }
        }
    }

    final void ensureInitialized() throws SkuQueryException {
        // Refreshes the player session only when the helper is not yet connected; a successful
        // refresh sets connected, so later calls skip this step.
        if (!billingHelper.connected) {
            startWaiting();
            PlayerTokenApi.refreshSession(new ResponseCallback() {
                @Override
                public void onResponse(int statusCode, HttpHeader[] headers, byte[] body) {
                    billingHelper.connected = true;
                    finish(true);
                }

                @Override
                public void onResponse(int responseCode, String errorCode, byte[] body) {
                    finish(false);
                }

                @Override
                public int getResponseCode() {
                    return 0;
                }
            });
            awaitResponse();
            markReady();

            String.format("Finish createPlayerSession isLastResultSucceeded: %s, getCurrentPlayerId(): %s",
                state.getResult(),
                SakashoRequest.getPlayerId());
        }

        boolean result = false;
        // Only this readiness check, or the setup it triggers, decides whether the method throws.
        if (billingHelper.billingClient.isReady()) {
            result = true;
        } else {
            startWaiting();
            billingHelper.startSetup(this);
            awaitResponse();
            markReady();
            result = state.getResult();
        }
        if (!result) {
            ErrorReporter.respondWithCode(
                callback, ErrorCode.BILLING_ERROR, "Failed to initialize iabHelper");
            throw new SkuQueryException("Initialize iab helper failed");
        }
    }

    BillingManager billingHelper;
    /**
     * Written by onSkuDetailsResult and read by fetchSkuDetails after its wait.
     */
    private Map<String, com.android.billingclient.api.SkuDetails> skuDetails;
    ResponseCallback callback;

}
