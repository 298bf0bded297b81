/*
 * Turns the billing product map into JSON text and back, with one object per product id holding
 * price, locale and formatted price as strings. BillingProductStore reads the stored text through
 * deserialize.
 */
package com.ralnevan.android.ad.util;

import com.ralnevan.android.ad.BillingProduct;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Billing products as JSON text: {productId: {"price", "priceLocale", "formattedPrice"}}.
 */
public final class ProductMapSerializer {

    private ProductMapSerializer() {
    }

    public static String serialize(HashMap<String, BillingProduct> products) {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, BillingProduct> e : products.entrySet()) {
                BillingProduct p = e.getValue();
                // toPlainString keeps exponents out of the stored price, so 1E+2 is stored as 100
                // and read back by the BigDecimal constructor.
                json.put(e.getKey(), new JSONObject().put("price", p.getPrice().toPlainString())
                        .put("priceLocale", p.getPriceLocale()).put("formattedPrice", p.getFormattedPrice()));
            }
            return json.toString();
        } catch (JSONException e) {
            // A JSON failure yields null rather than partial text.
            return null;
        }
    }

    /** An absent or unreadable text gives an empty map. */
    public static HashMap<String, BillingProduct> deserialize(String text) {
        HashMap<String, BillingProduct> products = new HashMap<String, BillingProduct>();
        if (text == null) {
            return products;
        }
        try {
            JSONObject json = new JSONObject(text);
            for (Iterator<String> keys = json.keys(); keys.hasNext();) {
                String id = keys.next();
                JSONObject p = json.getJSONObject(id);
                products.put(id, new BillingProduct(id, new BigDecimal(p.getString("price")),
                        p.getString("priceLocale"), p.getString("formattedPrice")));
            }
        } catch (JSONException e) {
            AdLog.error("ProductMapSerializer", "unreadable billing products: " + e.getMessage());
        }
        return products;
    }
}
