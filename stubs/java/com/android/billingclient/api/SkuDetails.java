/* Stand-in for Google's Play Billing library (see BillingClient): a store product's details. */
package com.android.billingclient.api;

import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    SkuDetails(JSONObject json) {
        this.json = json;
    }

    public String getSku() {
        return json.optString("productId");
    }

    /** "inapp" or "subs". */
    public String getType() {
        return json.optString("type");
    }

    /** The formatted price, e.g. "$1.99". */
    public String getPrice() {
        return json.optString("price");
    }

    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }

    public String getDescription() {
        return json.optString("description");
    }
}
