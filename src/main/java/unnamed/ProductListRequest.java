/*
 * Holds the state for one product-list request, plus helpers that read a product's SKU and turn
 * store price data into a whole number.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductListRequest extends StatefulTask {

    public ProductListRequest(BillingManager helper, ResponseCallback callback) {
        skuFetcher = new SkuDetailsFetcher(helper, callback);
        this.callback = callback;
    }

    /**
     * Throws JSONException when either nested key is missing.
     */
    static String extractSku(JSONObject json) throws JSONException {
        return json.getJSONObject("platform_product_sku")
            .getString("platform_sku");
    }

    /**
     * Keeps only the digits of the formatted price, so ¥1,200 gives 1200 and 1.99 gives 199. When
     * that yields 0 (no digits, or a number too big for int), it falls back to micros divided by
     * one million, truncated, so 990000 micros still gives 0.
     */
    static int parsePrice(com.android.billingclient.api.SkuDetails skuDetail) {
        int price = 0;
        if (skuDetail != null) {
            String formattedPrice = skuDetail.getPrice();
            if (formattedPrice != null) {
                StringBuilder priceBuilder = new StringBuilder(formattedPrice.length());
                for (int i = 0; i < formattedPrice.length(); i++) {
                    char c = formattedPrice.charAt(i);
                    if ('0' <= c && c <= '9') {
                        priceBuilder.append(c);
                    }
                }
                try {
                    price = Integer.parseInt(priceBuilder.toString());
                } catch (Throwable t) {
                }
            } else {
                SakashoSystem.isDebugLogEnabled();
            }
            if (price == 0) {
                long microPrice = skuDetail.getPriceAmountMicros();
                if (microPrice > 0) {
                    price = (int) (microPrice / 1000000L);
                }
            }
        }
        return price;
    }

    static final String TAG = "cm";

    SkuDetailsFetcher skuFetcher;
    ResponseCallback callback;
    ResponseData response;
}
