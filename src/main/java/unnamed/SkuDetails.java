/*
 * Parses one store product JSON string into final fields and keeps the raw text for toString.
 * Missing keys become empty strings or zero through optString and optLong, while text that is not
 * a JSON object makes the constructor throw JSONException.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store describes it: title, description and price (formatted text, micros,
 * currency).
 */
public class SkuDetails {
    final String sku;
    final String title;
    final String description;
    final String formattedPrice;
    final long priceAmountMicros;
    final String priceCurrencyCode;
    /**
     * The unparsed input, kept so toString can print exactly what the store sent.
     */
    final String json;

    public SkuDetails(String json) throws JSONException {
        this.json = json;
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        title = o.optString("title");
        description = o.optString("description");
        formattedPrice = o.optString("price");
        priceAmountMicros = o.optLong("price_amount_micros");
        priceCurrencyCode = o.optString("price_currency_code");
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
