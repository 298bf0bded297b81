/*
 * Reads the billing product map from the ad SDK's private preferences file, where it is kept as
 * the JSON text that ProductMapSerializer writes and reads.
 */
package com.ralnevan.android.ad.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.android.ad.BillingProduct;
import com.ralnevan.android.ad.util.ProductMapSerializer;

import java.util.HashMap;

/**
 * The billing products registered with the ad SDK, kept in preferences under "BillingProducts".
 */
public final class BillingProductStore {

    private BillingProductStore() {
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("com.ralnevan.android.ad.BillingProducts", Context.MODE_PRIVATE);
    }

    public static HashMap<String, BillingProduct> loadProducts(Context context) {
        // A missing entry gives null, which deserialize turns into an empty map.
        return ProductMapSerializer.deserialize(getPreferences(context).getString("BillingProducts", null));
    }
}
