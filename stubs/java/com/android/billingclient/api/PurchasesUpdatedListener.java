/* Stand-in for Google's Play Billing library (see BillingClient): hears how a purchase flow ended. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
