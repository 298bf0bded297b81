/*
 * Turns the billing client's SKU details list into a map keyed by SKU and passes it, with the
 * unchanged result, to the BillingManager callback.
 */
package unnamed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SkuDetailsResponseAdapter
  implements com.android.billingclient.api.SkuDetailsResponseListener
{
  final BillingManager manager;
  final BillingManager.SkuDetailsCallback callback;

  SkuDetailsResponseAdapter(BillingManager manager, BillingManager.SkuDetailsCallback callback)
  {
    this.manager = manager;
    this.callback = callback;
  }

  @Override
  public final void onSkuDetailsResponse(com.android.billingclient.api.BillingResult result, List<com.android.billingclient.api.SkuDetails> skuDetailsList)
  {
    Map<String, com.android.billingclient.api.SkuDetails> skuDetailsMap = new HashMap<>();
    // A null list gives an empty map, so the callback never sees null; a repeated SKU keeps its
    // last entry.
    if (skuDetailsList != null)
    {
      for (com.android.billingclient.api.SkuDetails skuDetails : skuDetailsList)
        skuDetailsMap.put(skuDetails.getSku(), skuDetails);
    }
    callback.onSkuDetailsResult(result, skuDetailsMap);
  }
}
