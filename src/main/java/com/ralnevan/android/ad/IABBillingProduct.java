/*
 * Builds a product from store JSON, turning price_amount_micros into a decimal price.
 */
package com.ralnevan.android.ad;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class IABBillingProduct extends BillingProduct {

    public IABBillingProduct(JSONObject obj) throws JSONException {
        super(obj.getString("productId"), parsePriceMicros(obj.getString("price_amount_micros")), obj
                .getString("price_currency_code"), obj.getString("price"));
    }

    private static BigDecimal parsePriceMicros(String priceAmountMicrosString) {
        BigDecimal price;
        try {
            BigDecimal valueMicrosPerCurrency = BigDecimal.valueOf(1E06);
            // Scale 6 keeps every micro digit, for example "1990000" gives 1.990000; a non-numeric
            // string gives a price of 0.
            price = new BigDecimal(priceAmountMicrosString).divide(valueMicrosPerCurrency, 6, BigDecimal.ROUND_UNNECESSARY);
        }
        catch (NumberFormatException e) {
            price = BigDecimal.valueOf(0.0);
        }
        return price;
    }
    
}
