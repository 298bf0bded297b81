package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the store reports as owned, by SKU.
 */
public class Inventory {
    final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }
}
