/*
 * Wraps a delegate ResponseCallback to enrich a server product list with platform store details.
 * The products array of a successful response is read; if it is empty, the response reaches the
 * delegate untouched. Otherwise billing is set up, the store is queried for the listed
 * platform_product_id values, and each product the store knows gets its title, description, price
 * and currency fields rewritten. Products without an id or without store details are dropped, and
 * the rewritten JSON reaches the delegate as status 200 with no headers. Parse and query failures
 * are reported through ErrorReporter, and error responses through the error overload.
 */
package unnamed;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Map;

import jp.obtarel.sakasho.core.SakashoSystem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetailsResponseHandler implements ResponseCallback {
    static final String TAG = "bl";
    /**
     * May be null; forwarding calls check for it first.
     */
    ResponseCallback delegate;

    public SkuDetailsResponseHandler(ResponseCallback delegateCallback) {
        this.delegate = delegateCallback;
    }

    @Override
    public void onResponse(final int httpStatus, final HttpHeader[] headers, byte[] responseData) {
        String responseString = ByteUtils.toUtf8String(responseData);
        try {
            final JSONObject responseJson = new JSONObject(responseString);
            // A missing products key throws JSONException, which is reported as JSON_ERROR.
            final JSONArray iterProducts = responseJson.getJSONArray("products");
            if (iterProducts.length() == 0 && this.delegate != null) {
                this.delegate.onResponse(httpStatus, headers, responseData);
            } else {
                // The store query runs in the success overload of this callback, after billing
                // setup; a setup error is passed to the delegate unchanged.
                BillingManager2.setupBilling(new ResponseCallback() {
                    @Override
                    public int getResponseCode() {
                        // Reports the delegate's call id, or 0 without a delegate.
                        if (delegate != null) {
                            return delegate.getResponseCode();
                        }

                        return 0;
                    }

                    @Override
                    public void onResponse(int httpStatus, HttpHeader[] headers, byte[] responseData) {
                        try {
                            // Products lacking platform_product_id are left out of the query.
                            int numProducts = iterProducts.length();
                            ArrayList<String> productIdList = new ArrayList<String>();
                            for (int i = 0; i < numProducts; ++i) {
                                JSONObject json = iterProducts.getJSONObject(i);
                                String id = JsonFieldReader.getStringOrNull(json, "platform_product_id");
                                if (id == null) {
                                    new StringBuilder("platform_product_id is null: json=").append(json);
                                } else {
                                    productIdList.add(id);
                                }
                            }
                            PaymentClient billing = BillingManager2.getHelper();
                            // A false return means the query never began and is reported as
                            // SKU_DETAILS_ERROR; otherwise the listener below delivers the result.
                            if (!billing.queryProductDetails(productIdList, new IabHelper.SkuDetailsListener() {

                                @Override
                                public void onSkuDetailsFinished(ErrorDetail errInfo, Map<String, SkuDetails> idToSkuDetailsMap) {
                                    // A failed store query is reported as SKU_DETAILS_ERROR with
                                    // the error detail in its message.
                                    if (errInfo.isFailure()) {
                                        ErrorReporter.respondWithCode(delegate, ErrorCode.SKU_DETAILS_ERROR,
                                                "Failed to query sku details: " + errInfo);
                                        return;
                                    }

                                    // Query sucessful
                                    try {
                                        // Walks the same array again, changing each product object
                                        // in place and keeping only those the store returned
                                        // details for. With three products and details for two,
                                        // the delegate sees two.
                                        int numProducts = iterProducts.length();
                                        JSONArray filteredProducts = new JSONArray();
                                        for (int i = 0; i < numProducts; ++i) {
                                            final JSONObject json = iterProducts.getJSONObject(i);
                                            final String platformProductId
                                                    = JsonFieldReader.getStringOrNull(json, "platform_product_id");
                                            if (platformProductId != null) {
                                                SkuDetails skuDetails = idToSkuDetailsMap.get(platformProductId);
                                                if (skuDetails == null) {
                                                    SakashoSystem.isDebugLogEnabled();
                                                } else {
                                                    json.put("name", skuDetails.title);
                                                    json.put("description", skuDetails.description);

                                                    int price = BillingManager2.getHelper().parsePrice(skuDetails);
                                                    // A non-positive parsed price leaves the server's
                                                    // price and formatted_price in place, while currency
                                                    // code and micros are overwritten regardless.
                                                    if (price > 0) {
                                                        json.put("price", price);
                                                        json.put("formatted_price", skuDetails.formattedPrice);
                                                    } else {
                                                        new StringBuilder("Can't replace price: ").append(skuDetails);
                                                    }
                                                    json.put("currency_code", skuDetails.priceCurrencyCode);
                                                    json.put("price_amount_micros", skuDetails.priceAmountMicros);

                                                    filteredProducts.put(json);
                                                }
                                            }
                                        }
                                        // Only the products array is replaced; other top-level
                                        // fields of the server response are kept.
                                        responseJson.put("products", filteredProducts);
                                        if (delegate != null) {
                                            // The server's original status and headers are not
                                            // passed on; the delegate sees 200 and an empty header
                                            // array.
                                            delegate.onResponse(HttpURLConnection.HTTP_OK, new HttpHeader[0],
                                                    ByteUtils.toUtf8Bytes(responseJson.toString()));
                                        }
                                    } catch (JSONException e) {
                                        ErrorReporter.respondWithCode(delegate, ErrorCode.JSON_ERROR, null);
                                        return;
                                    }

                                }
                            })) {
                                ErrorReporter.respondWithCode(delegate, ErrorCode.SKU_DETAILS_ERROR,
                                        "Failed to begin querying sku details");
                            }
                        } catch (JSONException e) {
                            ErrorReporter.respondWithCode(delegate, ErrorCode.JSON_ERROR, null);
                        }
                    }

                    @Override
                    public void onResponse(int errorCode, String type, byte[] responseData) {
                        if (delegate != null) {
                            delegate.onResponse(errorCode, type, responseData);
                        }
                    }
                });
            }
        } catch (JSONException e) {
            ErrorReporter.respondWithCode(this.delegate, ErrorCode.JSON_ERROR, null);
        }
    }

    @Override
    public int getResponseCode() {
        // Exposes the delegate's call id as this handler's own.
        return delegate.getResponseCode();
    }

    /**
     * Server error responses pass straight to the delegate without touching billing.
     */
    @Override
    public void onResponse(int errorCode, String type, byte[] responseData) {
        if (this.delegate != null) {
            this.delegate.onResponse(errorCode, type, responseData);
        }
    }
}
