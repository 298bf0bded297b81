/*
 * Wraps a Play Billing client. The constructor builds it with this object as purchase listener,
 * startSetup connects it, and the other methods query purchases and SKU details, launch purchase
 * or upgrade flows, and consume tokens through that same client. A launch stores its
 * PurchasesUpdateListener in pendingListener, which blocks further launches until
 * onPurchasesUpdated hands it one result and clears it. Upgrade flows turn a ProrationMode into a
 * replace mode through ProrationModeMap, and both launch paths attach a SHA-256 hash of the player
 * id. Errors thrown by the client calls inside the try blocks are caught and returned as false.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class BillingManager
  implements com.android.billingclient.api.PurchasesUpdatedListener
{
  static final String TAG = "bm";
  public com.android.billingclient.api.BillingClient billingClient;
  public boolean connected = false;

  /**
   * Listener of the flow in progress; it stays set from a launch until the next purchase update is
   * delivered, and while set it makes every launch return false.
   */
  private PurchasesUpdateListener pendingListener;

  /**
   * The builder needs only a context; pending purchases are enabled and this manager hears the
   * purchase updates.
   */
  public BillingManager(Context context)
  {
    // Registering this object as listener sends every purchase update through onPurchasesUpdated,
    // which hands it to the pending listener.
    billingClient = com.android.billingclient.api.BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
  }

  /**
   * Connects the billing client; the callback hears the setup result.
   */
  public final void startSetup(BillingResultCallback callback)
  {
    // Only the setup-finished result reaches the callback; a later disconnection is not reported.
    billingClient.startConnection(new SetupStateListener(this, callback));
  }

  @Override
  public final void onPurchasesUpdated(com.android.billingclient.api.BillingResult result, List<com.android.billingclient.api.Purchase> purchases)
  {
    new StringBuilder("PurchaseUpdate received: ").append(result.getResponseCode());
    // Updates that arrive with no flow pending are dropped; clearing after delivery makes the
    // listener one-shot and lets the next launch through.
    if (pendingListener == null)
    {
      return;
    }
    pendingListener.onPurchasesUpdated(result, purchases);
    pendingListener = null;
  }

  /**
   * Appends every in-app purchase, then the unacknowledged subscriptions, to the caller's list; a
   * nonzero code from either query or any throwable returns false, and the list is appended only
   * after both queries succeed.
   */
  public final boolean queryPurchases(List<com.android.billingclient.api.Purchase> purchases)
  {
    try
    {
      com.android.billingclient.api.Purchase.PurchasesResult inappResult = billingClient.queryPurchases("inapp");
      com.android.billingclient.api.Purchase.PurchasesResult subsResult = billingClient.queryPurchases("subs");
      if (inappResult.getBillingResult().getResponseCode() != 0)
      {
        new StringBuilder("queryPurchases for inapp items failed").append(inappResult.getBillingResult().getDebugMessage());
        return false;
      }
      if (subsResult.getBillingResult().getResponseCode() != 0)
      {
        new StringBuilder("queryPurchases for subs items failed").append(subsResult.getBillingResult().getDebugMessage());
        return false;
      }
      // Only subscriptions that are not yet acknowledged are reported
      List<com.android.billingclient.api.Purchase> unacknowledged = new ArrayList<>();
      for (com.android.billingclient.api.Purchase purchase : subsResult.getPurchasesList())
      {
        if (!purchase.isAcknowledged())
          unacknowledged.add(purchase);
      }
      purchases.addAll(inappResult.getPurchasesList());
      purchases.addAll(unacknowledged);
      return true;
    }
    catch (Throwable e)
    {
      return false;
    }
  }

  /**
   * True means the request was handed to the client; the result arrives later through
   * SkuDetailsResponseAdapter as a map keyed by SKU.
   */
  public final boolean querySkuDetails(ArrayList<String> skus, String skuType, SkuDetailsCallback callback)
  {
    com.android.billingclient.api.SkuDetailsParams params = com.android.billingclient.api.SkuDetailsParams.newBuilder().setSkusList(new ArrayList<>(skus)).setType(skuType).build();
    try
    {
      billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseAdapter(this, callback));
      return true;
    }
    catch (Throwable e)
    {
      return false;
    }
  }

  /**
   * The listener is stored before the launch so that the update the flow produces reaches it.
   */
  public final boolean launchPurchaseFlow(Activity activity, com.android.billingclient.api.SkuDetails skuDetails, PurchasesUpdateListener listener)
  {
    if (isPurchaseInProgress())
      return false;
    pendingListener = listener;
    try
    {
      com.android.billingclient.api.BillingFlowParams.Builder flowBuilder = com.android.billingclient.api.BillingFlowParams.newBuilder();
      flowBuilder.setSkuDetails(skuDetails);
      setHashedAccountId(flowBuilder);
      billingClient.launchBillingFlow(activity, flowBuilder.build());
      return true;
    }
    catch (Throwable e)
    {
      return false;
    }
  }

  /**
   * When oldSku is set the flow replaces it; prorationMode must be one of the ProrationMode values
   * 1 to 5, because it indexes ProrationModeMap at prorationMode minus one.
   */
  public final boolean launchUpgradeFlow(Activity activity, com.android.billingclient.api.SkuDetails skuDetails, int prorationMode, String oldSku, PurchasesUpdateListener listener)
  {
    if (isPurchaseInProgress())
      return false;
    pendingListener = listener;
    com.android.billingclient.api.BillingFlowParams.Builder flowBuilder = com.android.billingclient.api.BillingFlowParams.newBuilder();
    flowBuilder.setSkuDetails(skuDetails);
    setHashedAccountId(flowBuilder);
    if (oldSku != null)
    {
      int mode = 4;
      // Example: UPGRADE (2) reads slot 1, holding 1, so mode becomes 2; DOWNGRADE and CROSSGRADE
      // read 2 and 3 and keep mode 4; UNKNOWN and NEW read 0 and fall to mode 0.
      switch (ProrationModeMap.prorationModeMap[prorationMode - 1])
      {
      case 1:
        mode = 2;
        break;
      case 2:
      case 3:
        break;
      default:
        mode = 0;
        break;
      }
      flowBuilder.setReplaceSkusProrationMode(mode);
      flowBuilder.setOldSku(oldSku);
    }
    try
    {
      billingClient.launchBillingFlow(activity, flowBuilder.build());
      return true;
    }
    catch (Throwable e)
    {
      return false;
    }
  }

  private boolean isPurchaseInProgress()
  {
    if (pendingListener != null)
      SakashoSystem.isDebugLogEnabled();
    return pendingListener != null;
  }

  /**
   * True means consumeAsync was called; the outcome goes to the listener, and false means the call
   * threw.
   */
  public final boolean consume(String purchaseToken, com.android.billingclient.api.ConsumeResponseListener listener)
  {
    try
    {
      com.android.billingclient.api.BillingClient client = billingClient;
      com.android.billingclient.api.ConsumeParams params = com.android.billingclient.api.ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
      client.consumeAsync(params, listener);
      return true;
    }
    catch (Throwable e)
    {
      return false;
    }
  }

  // Attaches a SHA-256 hash of the current user id to the billing flow
  private static void setHashedAccountId(com.android.billingclient.api.BillingFlowParams.Builder flowBuilder)
  {
    // Player id 0 leaves the flow without an account id.
    int userId = SakashoRequest.getPlayerId();
    if (userId == 0)
      return;
    MessageDigest digest;
    try
    {
      digest = MessageDigest.getInstance("SHA-256");
    }
    catch (NoSuchAlgorithmException e)
    {
      return;
    }
    digest.update(Integer.toString(userId).getBytes());
    // BigInteger drops leading zero bytes of the digest; %064x pads back, so the hash is always 64
    // hex characters.
    String hash = String.format("%064x", new BigInteger(1, digest.digest()));
    flowBuilder.setObfuscatedAccountId(hash);
  }

  /**
   * Int constants 1 to 5; launchUpgradeFlow and ProrationModeMap index by value minus one.
   */
  public static final class ProrationMode
  {
    public static final int UNKNOWN = 1;
    public static final int UPGRADE = 2;
    public static final int DOWNGRADE = 3;
    public static final int CROSSGRADE = 4;
    public static final int NEW = 5;
    private static final int[] VALUES = { UNKNOWN, UPGRADE, DOWNGRADE, CROSSGRADE, NEW };

    public static int[] values()
    {
      return VALUES.clone();
    }

    /**
     * Case-insensitive; null or unmatched text gives UNKNOWN, e.g. "Downgrade" gives DOWNGRADE.
     */
    public static int fromString(String value)
    {
      if (value == null)
        return UNKNOWN;
      String lower = value.toLowerCase();
      int index = -1;
      // A candidate is picked by the lowered text's hashCode and confirmed with equals, so a
      // colliding string still ends as UNKNOWN.
      int hashCode = lower.hashCode();
      if (hashCode != -231171556)
      {
        if (hashCode != 108960)
        {
          if (hashCode != 386748311)
          {
            if (hashCode == 1308176501 && lower.equals("downgrade"))
              index = 1;
          }
          else if (lower.equals("crossgrade"))
            index = 2;
        }
        else if (lower.equals("new"))
          index = 3;
      }
      else if (lower.equals("upgrade"))
        index = 0;
      switch (index)
      {
      case 0:
        return UPGRADE;
      case 1:
        return DOWNGRADE;
      case 2:
        return CROSSGRADE;
      case 3:
        return NEW;
      default:
        return UNKNOWN;
      }
    }
  }

  public static abstract interface SkuDetailsCallback
  {
    public abstract void onSkuDetailsResult(com.android.billingclient.api.BillingResult result, Map<String, com.android.billingclient.api.SkuDetails> skuDetails);
  }

  public static abstract interface BillingResultCallback
  {
    public abstract void onResult(com.android.billingclient.api.BillingResult result);
  }

  public static abstract interface PurchasesUpdateListener
  {
    /**
     * Called at most once per launched flow, since the manager clears the listener after
     * delivering.
     */
    public abstract void onPurchasesUpdated(com.android.billingclient.api.BillingResult result, List<com.android.billingclient.api.Purchase> purchases);
  }
}
