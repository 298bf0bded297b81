package com.ralnevan.android.ad;

import android.content.Context;

import com.ralnevan.android.ad.core.BillingProductStore;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sub-class of {@link AnalyticsEvent}. Represents an event that was made from a transaction.
 */
@SuppressWarnings("serial")
public class BillingEvent extends AnalyticsEvent {
    private String method = "";
    private String transactionId = "";
    private String productId = "";
    /**
     * -1 means the quantity was never set; buildEventJson sends it as 0.
     */
    private int quantity = -1;

    /**
     * Constructs a {@link BillingEvent} with specific paremeters.
     * 
     * @param method
     *            Billing method.
     * @param transactionId
     *            Transaction ID.
     * @param productId
     *            Product ID.
     * @param quantity
     *            Quantity of product.
     */
    public BillingEvent(String method, String transactionId, String productId, int quantity) {
        // The super constructor needs an id, so the field is set directly afterwards because
        // setEventId below always throws.
        super("dummy");
        eventId = "_BILLING";
        
        this.method = method;
        this.transactionId = transactionId;
        this.productId = productId;
        this.quantity = quantity;
    }
    
    /**
     * Constructs an {@link BillingEvent} with a JSONObject that contains event information.
     * 
     * @param json
     *            A JSONObject contains necessary event information.
     * @throws JSONException
     */
    protected BillingEvent(JSONObject json) throws JSONException {
    	// mQuantity must be present in json, because fromJson reads it with getInt.
    	fromJson(json);
    }

    /**
     * Gets billing method.
     * 
     * @return
     */
    public String getMethod() {
        return method;
    }
    /**
     * Gets transaction id.
     * 
     * @return
     */
    public String getTransactionId() {
        return transactionId;
    }
    /**
     * Gets product id.
     * 
     * @return
     */
    public String getProductId() {
        return productId;
    }
    
    /**
     * Gets quantity of product.
     * 
     * @return
     */
    public int getQuantity() {
        return quantity;
    }

    /**
     * Overrides {@link AdEvent#setEventId(String)}. Not allowed.
     * 
     */
    @Override
    public void setEventId(String eventId) {
        // The id is fixed to "_BILLING".
        throw new UnsupportedOperationException("Cannot change Event ID");
    }
    
    @Override
    final JSONObject buildEventJson(Context context, Long client_ts) throws JSONException {
    	JSONObject innerJson = super.buildEventJson(context, client_ts);

        // A product id that is not in the store gets a zero price and empty price strings instead
        // of failing.
        BillingProduct billingProduct = BillingProductStore.loadProducts(context).get(productId);
        if (billingProduct == null) {
            billingProduct = new BillingProduct("", new BigDecimal(0), "", "");
        }
        
        innerJson.put("billing_method", this.method != null ? this.method : "");
        innerJson.put("billing_transaction_id", this.transactionId != null ? this.transactionId : "");
        innerJson.put("billing_quantity", quantity == -1 ? 0 : quantity);
        innerJson.put("billing_product_id", this.productId != null ? this.productId : "");
        // BigDecimal is sent as a double, for example 0.990000 becomes 0.99.
        innerJson.put("billing_price", billingProduct.getPrice() != null ? billingProduct
                .getPrice().doubleValue() : 0.0);
        innerJson.put("billing_price_locale", billingProduct.getPriceLocale() != null ? billingProduct
                .getPriceLocale() : "");
        innerJson.put("billing_formatted_price", billingProduct.getFormattedPrice() != null ? billingProduct
                .getFormattedPrice() : "");
        
        return (innerJson);
    }
    
    @Override
    protected void fromJson(JSONObject jsonObj) throws JSONException {
    	super.fromJson(jsonObj);
    	
    	method = jsonObj.optString("mMethod", "");
    	transactionId = jsonObj.optString("mTransactionId", "");
    	this.productId = jsonObj.optString("mProductId", "");
    	// Unlike the optString fields, getInt throws JSONException when mQuantity is missing.
    	this.quantity = jsonObj.getInt("mQuantity");
    }
    
    @Override
    protected void toJson(JSONObject jsonObj) throws JSONException {
        super.toJson(jsonObj);
        
        if (method != null)
        	jsonObj.put("mMethod", method);
        if (transactionId != null)
        	jsonObj.put("mTransactionId", transactionId);
        if (productId != null)
        	jsonObj.put("mProductId", productId);
        // Always written, even when -1, so that fromJson's getInt finds it.
        jsonObj.put("mQuantity", this.quantity);
    }
}
