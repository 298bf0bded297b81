package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ProductDetailsMap {
    Map<String, com.android.billingclient.api.Purchase> purchaseMap = new HashMap<>();

    /**
     * Entries are keyed by SKU. A later entry with the same key replaces the earlier one.
     */
    public ProductDetailsMap(List<com.android.billingclient.api.Purchase> purchases) {
        for (com.android.billingclient.api.Purchase purchase : purchases) {
            purchaseMap.put(purchase.getSku(), purchase);
        }
    }

    public final List<String> getKeys() {
        // This returns a copy, in HashMap order, which is not defined.
        return new ArrayList<>(purchaseMap.keySet());
    }
}
