/*
 * Builds a billing event from a purchase JSON, using its orderId and productId, method "IAB" and
 * quantity 1.
 */
package com.ralnevan.android.ad;

import org.json.JSONException;
import org.json.JSONObject;

public class IABBillingEvent extends BillingEvent {

    public IABBillingEvent(JSONObject obj) throws JSONException {
        super("IAB", obj.getString("orderId"), obj.getString("productId"), 1);
    }

}
