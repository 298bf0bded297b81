package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ProductDetailsMap {
    Map<String, com.android.billingclient.api.Purchase> productMap = new HashMap<>();

    /**
     * Entries are keyed by SKU. A later entry with the same key replaces the earlier one.
     */
    public ProductDetailsMap(List<com.android.billingclient.api.Purchase> productDetails) {
        for (com.android.billingclient.api.Purchase productDetail : productDetails) {
            productMap.put(productDetail.getSku(), productDetail);
        }
    }

    public final List<String> getKeys() {
        // This returns a copy, in HashMap order, which is not defined.
        return new ArrayList<>(productMap.keySet());
    }
}
