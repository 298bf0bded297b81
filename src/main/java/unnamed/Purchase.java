/*
 * Holds one purchase the store reported: its item type, the signed JSON with its signature, and
 * the SKU, developer payload and token parsed from that JSON.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase the store reports: its data as the store signed it (originalJson) and the signature.
 */
public class Purchase {
    final String itemType;
    final String originalJson;
    final String signature;
    final String sku;
    final String developerPayload;
    final String token;

    public Purchase(String itemType, String originalJson, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = originalJson;
        this.signature = signature;
        // optString gives "" for a missing field, so sku, developerPayload and token are never
        // null. A missing token shows up as an empty string.
        JSONObject json = new JSONObject(originalJson);
        sku = json.optString("productId");
        developerPayload = json.optString("developerPayload");
        token = json.optString("purchaseToken");
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
