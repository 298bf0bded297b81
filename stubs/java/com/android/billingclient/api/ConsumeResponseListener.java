/* Stand-in for Google's Play Billing library (see BillingClient): hears a consumption's result. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
