/*
 * Fetches one page of platform products from the server, then adds store details to each product
 * before answering the request's callback. run marks the owner as waiting and sends the request.
 * After awaitResponse and markReady it reads the outcome that the response callback stored through
 * finish. A failed request has already been forwarded to the callback, so run just returns. On
 * success it collects each product's SKU, queries SkuDetailsFetcher, and sends back a rewritten
 * body holding only the products that have details.
 */
package unnamed;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductListRunnable implements Runnable {

    public ProductListRunnable(ProductListRequest owner, String basePath, String cursor) {
        this.owner = owner;
        this.basePath = basePath;
        this.cursor = cursor;
    }

    @Override
    public void run() {
        String.format("execute start runOnWaitActionWorkerThread. this: %s", this);

        StringBuilder requestPathBuilder = new StringBuilder();
        requestPathBuilder.append(basePath).append("/").append("platform_products");
        // The cursor is appended as given, without URL encoding; null omits the parameter.
        if (cursor != null) {
            requestPathBuilder.append("?cursor=").append(cursor);
        }
        final String requestPath = requestPathBuilder.toString();

        String.format(
            "START Sakasho request. requestPath: %s, this: %s",
            requestPath,
            owner
        );

        owner.startWaiting();
        final ResponseCallback callback = owner.callback;
        SakashoRequest request = new SakashoRequest();
        request.url = requestPath;
        request.send(
                new CookedResponseDelegate(
                    new ResponseCallback() {
                        @Override
                        public void onResponse(int statusCode, HttpHeader[] headers, byte[] body) {
                            // The response is kept on the owner for run to read after the wait;
                            // the callback is not called from here.
                            owner.response = new ResponseData(statusCode, headers, body);
                            owner.finish(true);
                        }

                        @Override
                        public void onResponse(int responseCode, String errorCode, byte[] body) {
                            String.format("Sakasho request onError. errorCode: %s, this: %s", errorCode, owner);
                            if (callback != null) {
                                callback.onResponse(responseCode, errorCode, body);
                            }
                            owner.finish(false);
                        }

                        @Override
                        public int getResponseCode() {
                            return callback != null ? callback.getResponseCode() : 0;
                        }
                    }
                )
            );
        owner.awaitResponse();
        owner.markReady();

        String.format("END Sakasho request. this: %s", owner);

        // False means the error branch ran, and it has already notified the callback.
        if (!owner.state.getResult()) {
            return;
        }

        String body = ByteUtils.toUtf8String(owner.response.body);
        try {
            JSONObject json = new JSONObject(body);
            JSONArray products = json.getJSONArray("platform_products");
            // An empty list goes back unchanged, with the server's own status and headers, and no
            // store query is made.
            if (products.length() == 0) {
                owner.callback.onResponse(
                    owner.response.statusCode,
                    owner.response.headers,
                    owner.response.body
                );
                return;
            }

            List<String> skuList = new ArrayList<String>();
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                skuList.add(ProductListRequest.extractSku(product));
            }

            Map<String, com.android.billingclient.api.SkuDetails> skuDetailsMap;
            try {
                // Queries both in-app and subscription types. A failure returns with no reply from
                // here, while the errors SkuDetailsFetcher reports go to this same callback, since
                // ProductListRequest passes it in.
                skuDetailsMap = owner.skuFetcher.fetchAllSkuDetails(skuList);
            } catch (SkuQueryException e) {
                String.format("e: %s", e);
                return;
            }

            JSONArray mergedProducts = new JSONArray();
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                String sku = ProductListRequest.extractSku(product);
                // Products the store has no details for are left out of the result.
                if (skuDetailsMap.containsKey(sku)) {
                    com.android.billingclient.api.SkuDetails skuDetails = skuDetailsMap.get(sku);

                    int price = ProductListRequest.parsePrice(skuDetails);
                    // price is only written when parsing produced a positive value; the other four
                    // fields come straight from the details.
                    if (price > 0) {
                        product.put("price", price);
                    }

                    product.put("description", skuDetails.getDescription());
                    product.put("formatted_price", skuDetails.getPrice());
                    product.put("currency_code", skuDetails.getPriceCurrencyCode());
                    product.put("price_amount_micros", skuDetails.getPriceAmountMicros());
                    mergedProducts.put(product);
                } else {
                    SakashoSystem.isDebugLogEnabled();
                }
            }
            json.put("platform_products", mergedProducts);

            String newBody = json.toString();
            // The rewritten reply always uses status 200 and no headers.
            owner.callback.onResponse(HttpURLConnection.HTTP_OK, new HttpHeader[0], ByteUtils.toUtf8Bytes(newBody));
        } catch (JSONException e) {
            // Covers invalid JSON and any product missing its SKU keys.
            ErrorReporter.respondWithCode(owner.callback, ErrorCode.JSON_PARSE_ERROR, null);
        }
    }

    final ProductListRequest owner;
    final String basePath;
    final String cursor;

}
