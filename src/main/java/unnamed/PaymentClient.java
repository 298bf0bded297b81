/*
 * Keeps pending purchase transactions in local storage and talks to both the payment server and
 * the in-app billing helper. The storage helpers read the whole stored string, change a
 * {"transactions": {productId: entry}} object and write it all back, so each call is a full
 * read-modify-write; text that fails to parse is replaced on save, makes removal fail and loads as
 * empty. The server helpers send a SakashoRequest whose reply reaches the caller through
 * CookedResponseDelegate. The instance methods check the IabHelper, flag an async operation, then
 * launch the buy intent or start a worker thread, returning false only when something throws.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers keep pending transactions in local storage under SAKASHO_PAYMENT_TRANSACTION and
 * send server requests. Instance methods drive purchases through IabHelper.
 */
public class PaymentClient
{
  /**
   * Set by the constructor; the instance methods dereference it inside their try blocks, so a null
   * helper shows up as a false return.
   */
  IabHelper helper;

  public PaymentClient(Context context)
  {
    helper = new IabHelper(context);
  }

  public final String getHelperStatus()
  {
    if (helper == null)
      return null;
    return helper.status;
  }

  /**
   * Adds or replaces the entry keyed by the product id's decimal text; with overwrite false an
   * existing key makes it return false without writing.
   */
  public static boolean saveTransaction(boolean overwrite, PaymentClient.Transaction transaction)
  {
    String stored = SakashoSystem.loadString("SAKASHO_PAYMENT_TRANSACTION");
    JSONObject root;
    if (stored != null)
    {
      try
      {
        root = new JSONObject(stored);
      }
      catch (JSONException e)
      {
        root = null;
      }
    }
    else
    {
      root = null;
    }
    if (root == null)
      root = new JSONObject();
    JSONObject transactions = root.optJSONObject("transactions");
    if (transactions == null)
    {
      transactions = new JSONObject();
      try
      {
        root.put("transactions", transactions);
      }
      catch (JSONException e)
      {
        return false;
      }
    }
    try
    {
      JSONObject entry = new JSONObject();
      // Null transaction and platform product ids are left out of the entry, while price, micros
      // and recovery action are always written.
      if (transaction.transactionId != null)
        entry.put("transactionId", transaction.transactionId);
      if (transaction.platformProductId != null)
        entry.put("platformProductId", transaction.platformProductId);
      entry.put("platformPrice", transaction.platformPrice);
      entry.put("platformPriceAmountMicros", transaction.platformPriceAmountMicros);
      entry.put("platformCurrencyCode", transaction.platformCurrencyCode);
      entry.put("recoveryAction", transaction.recoveryAction);
      String key = String.valueOf(transaction.productId);
      // Example: saving product 7 twice with overwrite false keeps the first entry and returns
      // false the second time.
      if ((!overwrite) && (transactions.has(key)))
      {
        new StringBuilder("Transaction info already exists: ").append(transactions.get(key));
        return false;
      }
      transactions.put(key, entry);
    }
    catch (JSONException e)
    {
      return false;
    }
    // Written only after the entry is in place, so every false return leaves storage unchanged.
    SakashoSystem.saveString("SAKASHO_PAYMENT_TRANSACTION", root.toString());
    return true;
  }

  /**
   * Missing storage or no transactions object counts as success; text that does not parse returns
   * false and stays as is. An absent product id still rewrites the same content.
   */
  public static boolean removeTransaction(int productId)
  {
    String stored = SakashoSystem.loadString("SAKASHO_PAYMENT_TRANSACTION");
    if (stored == null)
      return true;
    JSONObject root;
    try
    {
      root = new JSONObject(stored);
    }
    catch (JSONException e)
    {
      return false;
    }
    JSONObject transactions = root.optJSONObject("transactions");
    if (transactions == null)
      return true;
    transactions.remove(String.valueOf(productId));
    SakashoSystem.saveString("SAKASHO_PAYMENT_TRANSACTION", root.toString());
    return true;
  }

  /**
   * Rebuilds a Transaction for each entry object and skips non-object values, in the JSONObject's
   * key order. Keys must be integer text as saveTransaction writes them, since Integer.parseInt
   * here is not guarded.
   */
  public static List<PaymentClient.Transaction> loadTransactions()
  {
    String stored = SakashoSystem.loadString("SAKASHO_PAYMENT_TRANSACTION");
    if (stored == null)
    {
      return Collections.emptyList();
    }
    JSONObject root;
    try
    {
      root = new JSONObject(stored);
    }
    catch (JSONException e)
    {
      return Collections.emptyList();
    }
    JSONObject transactions = root.optJSONObject("transactions");
    if (transactions == null)
    {
      return Collections.emptyList();
    }
    List<PaymentClient.Transaction> result = new ArrayList<>();
    Iterator<String> keys = transactions.keys();
    while (keys.hasNext())
    {
      String key = keys.next();
      JSONObject entry = transactions.optJSONObject(key);
      if (entry == null)
      {
        continue;
      }
      // Absent price fields pass null, which the constructor leaves at 0; a missing recoveryAction
      // defaults to 1.
      Integer platformPrice = entry.has("platformPrice") ? Integer.valueOf(entry.optInt("platformPrice")) : null;
      Long platformPriceAmountMicros = entry.has("platformPriceAmountMicros")
          ? Long.valueOf(entry.optLong("platformPriceAmountMicros")) : null;
      result.add(new PaymentClient.Transaction(Integer.parseInt(key), JsonFieldReader.optStringOr(entry, "transactionId", null),
          JsonFieldReader.optStringOr(entry, "platformProductId", null), platformPrice, platformPriceAmountMicros,
          JsonFieldReader.optStringOr(entry, "platformCurrencyCode", null), entry.optInt("recoveryAction", 1)));
    }
    return result;
  }

  /**
   * No method is set, so the request keeps SakashoRequest's default; the path is used as given.
   */
  public static void getResource(String path, ResponseCallback callback)
  {
    SakashoRequest request = new SakashoRequest();
    request.url = path;
    request.send(new CookedResponseDelegate(callback));
  }

  /**
   * The body text is sent unchanged with method code 1.
   */
  public static void postTransaction(String body, ResponseCallback callback)
  {
    SakashoRequest request = new SakashoRequest();
    request.url = "/v2/payment/transaction";
    request.httpMethod = 1;
    request.requestBody = new CookedRequestBody(body);
    request.send(new CookedResponseDelegate(callback));
  }

  /**
   * Returns true whenever no exception escapes, even after the listener was told of a failure;
   * false means a helper check or the launch threw.
   */
  public final boolean launchPurchaseFlow(Activity activity, String sku, IabHelper.PurchaseListener listener, String developerPayload)
  {
    try
    {
      IabHelper iab = helper;
      iab.checkNotDisposed();
      iab.checkSetupDone("launchPurchaseFlow");
      iab.flagStartAsync("launchPurchaseFlow");
      if ("inapp".equals("subs") && !iab.subscriptionsSupported)
      {
        ErrorDetail error = new ErrorDetail(-1009, "Subscriptions are not available.");
        iab.flagEndAsync();
        listener.onPurchaseFinished(error, null);
      }
      else
      {
        try
        {
          Bundle buyIntent = iab.service.getBuyIntent(3, iab.context.getPackageName(), sku, "inapp", developerPayload);
          // A nonzero code clears the async flag and reports that code to the listener with a null
          // purchase.
          int response = IabHelper.getResponseCodeFromBundle(buyIntent);
          if (response != 0)
          {
            new StringBuilder("Unable to buy item, Error response: ").append(IabHelper.getResponseDesc(response));
            iab.flagEndAsync();
            listener.onPurchaseFinished(new ErrorDetail(response, "Unable to buy item"), null);
          }
          else
          {
            PendingIntent pendingIntent = (PendingIntent)buyIntent.getParcelable("BUY_INTENT");
            // Request code 10001 is stored on the helper with the listener and item type before
            // the intent starts, and the same code is passed to startIntentSenderForResult.
            iab.requestCode = 10001;
            iab.purchaseListener = listener;
            iab.purchasingItemType = "inapp";
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 10001, new Intent(), 0, 0, 0);
          }
        }
        catch (IntentSender.SendIntentException e)
        {
          // Both failure paths clear the async flag set above before notifying the listener.
          e.printStackTrace();
          iab.flagEndAsync();
          listener.onPurchaseFinished(new ErrorDetail(-1004, "Failed to send intent."), null);
        }
        catch (RemoteException e)
        {
          e.printStackTrace();
          iab.flagEndAsync();
          listener.onPurchaseFinished(new ErrorDetail(-1001, "Remote exception while starting purchase flow"), null);
        }
      }
      return true;
    }
    catch (Throwable e)
    {
      return false;
    }
  }

  /**
   * The activity's result for the purchase launched above is passed on here; any throwable becomes
   * false.
   */
  public final boolean handleActivityResult(int requestCode, int resultCode, Intent data)
  {
    try
    {
      return helper.handleActivityResult(requestCode, resultCode, data);
    }
    catch (Throwable e)
    {
      return false;
    }
  }

  /**
   * The transaction id is URL-encoded into the last path segment; the body text is sent as is.
   */
  public static void updateTransaction(String transactionId, String body, ResponseCallback callback)
  {
    SakashoRequest request = new SakashoRequest();
    request.url = ("/v2/payment/transaction/" + UrlParams.urlEncode(transactionId));
    request.httpMethod = 1;
    request.requestBody = new CookedRequestBody(body);
    request.send(new CookedResponseDelegate(callback));
  }

  /**
   * Sends {"action": action}. With a transaction id the request targets that transaction with
   * method code 2; without one it targets the product, e.g. product 7 gives
   * /v2/payment/product_transaction/7 with method code 3.
   */
  public static void updateTransactionAction(int productId, String transactionId, int action, ResponseCallback callback)
  {
    JSONObject body = new JSONObject();
    try
    {
      body.put("action", action);
    }
    catch (JSONException e)
    {
      ErrorReporter.respondWithCode(callback, ErrorCode.JSON_ERROR, null);
    }
    String path;
    int method;
    if (transactionId != null)
    {
      path = "/v2/payment/transaction/" + UrlParams.urlEncode(transactionId);
      method = 2;
    }
    else
    {
      path = "/v2/payment/product_transaction/".concat(String.valueOf(productId));
      method = 3;
    }
    SakashoRequest request = new SakashoRequest();
    request.url = path;
    request.httpMethod = method;
    request.requestBody = new CookedRequestBody(body.toString());
    request.send(new CookedResponseDelegate(callback));
  }

  /**
   * Wraps the single purchase in a list for ConsumeTask on a new thread; the Handler is made on
   * the calling thread, so that thread needs a Looper or the call returns false.
   */
  public final boolean consumeItem(Purchase purchase, IabHelper.ConsumeListener listener)
  {
    try
    {
      IabHelper iab = helper;
      iab.checkNotDisposed();
      iab.checkSetupDone("consume");
      List<Purchase> purchases = new ArrayList<>();
      purchases.add(purchase);
      Handler handler = new Handler();
      iab.flagStartAsync("consume");
      new Thread(new ConsumeTask(iab, purchases, listener, handler)).start();
      return true;
    }
    catch (Throwable e)
    {
      return false;
    }
  }

  /**
   * Runs QueryInventoryTask on a new thread with the same checks and Handler rule as consumeItem.
   */
  public final boolean queryInventory(IabHelper.InventoryListener listener)
  {
    try
    {
      IabHelper iab = helper;
      Handler handler = new Handler();
      iab.checkNotDisposed();
      iab.checkSetupDone("queryInventory");
      iab.flagStartAsync("refresh inventory");
      new Thread(new QueryInventoryTask(iab, listener, handler)).start();
      return true;
    }
    catch (Throwable e)
    {
      return false;
    }
  }

  /**
   * Always queries the in-app item type; the SKU list is passed to the task as given.
   */
  public final boolean queryProductDetails(ArrayList<String> skus, IabHelper.SkuDetailsListener listener)
  {
    try
    {
      IabHelper iab = helper;
      Handler handler = new Handler();
      iab.checkNotDisposed();
      iab.checkSetupDone("querySkuDetails");
      iab.flagStartAsync("querySkuDetails");
      new Thread(new QuerySkuDetailsTask(iab, "inapp", skus, listener, handler)).start();
      return true;
    }
    catch (Throwable e)
    {
      return false;
    }
  }

  static boolean hasTransaction(String value)
  {
    return SakashoSystem.containsValue(value, "SAKASHO_PAYMENT_TRANSACTION");
  }

  // Takes the digits of the price text; falls back to the micros amount when that yields 0
  public static int parsePrice(SkuDetails skuDetails)
  {
    int price = 0;
    if (skuDetails != null)
    {
      String priceText = skuDetails.formattedPrice;
      if (priceText != null)
      {
        StringBuilder digits = new StringBuilder(priceText.length());
        // Every non-digit is dropped, decimal points included, e.g. "$4.99" gives 499 and "1,200"
        // gives 1200.
        for (int i = 0; i < priceText.length(); i++)
        {
          char c = priceText.charAt(i);
          if (('0' <= c) && (c <= '9'))
            digits.append(c);
        }
        try
        {
          // No digits, or a value too large for int, throws here and leaves price 0 for the
          // fallback.
          price = Integer.parseInt(digits.toString());
        }
        catch (Throwable e)
        {
        }
      }
      else
      {
        SakashoSystem.isDebugLogEnabled();
      }
      if (price == 0)
      {
        long micros = skuDetails.priceAmountMicros;
        if (micros > 0L)
          price = (int)(micros / 1000000L);
      }
    }
    return price;
  }

  public static abstract interface Completion
  {
    public abstract void onComplete();
  }

  public static abstract interface BooleanCallback
  {
    public abstract void onResult(boolean value);
  }

  /**
   * Record of one pending purchase, stored by saveTransaction and rebuilt by loadTransactions or
   * parse; numeric fields default to 0.
   */
  public static final class Transaction
  {
    public String platformCurrencyCode;
    public String platformProductId;
    public int platformPrice;
    public long platformPriceAmountMicros;
    public int productId;
    public int recoveryAction;
    public String transactionId;

    // Format: productId:transactionId:platformPrice[:platformPriceAmountMicros:platformCurrencyCode]
    public static Transaction parse(String text)
    {
      // Returns null if any of the first three colons is missing or a number fails to parse; the
      // literal text null leaves transactionId, platformPrice or platformCurrencyCode unset.
      if (text == null)
        return null;
      Transaction transaction = new Transaction();
      int productIdEnd = text.indexOf(":");
      if (productIdEnd < 0)
      {
        return null;
      }
      try
      {
        transaction.productId = Integer.parseInt(text.substring(0, productIdEnd));
      }
      catch (Throwable e)
      {
        return null;
      }
      productIdEnd++;
      int transactionIdEnd = text.indexOf(":", productIdEnd);
      if (transactionIdEnd < 0)
      {
        return null;
      }
      String transactionIdText = text.substring(productIdEnd, transactionIdEnd);
      if (!transactionIdText.equals("null"))
        transaction.transactionId = transactionIdText;
      transactionIdEnd++;
      int priceEnd = text.indexOf(":", transactionIdEnd);
      if (priceEnd < 0)
      {
        return null;
      }
      String priceText = text.substring(transactionIdEnd, priceEnd);
      if (!priceText.equals("null"))
      {
        try
        {
          transaction.platformPrice = Integer.parseInt(priceText);
        }
        catch (Throwable e)
        {
          return null;
        }
      }
      priceEnd++;
      // Example: "5:null:100:" yields product 5 and price 100 with no micros or currency, while
      // "5:abc:100" returns null because the price needs a closing colon.
      int microsEnd = text.indexOf(":", priceEnd);
      if (microsEnd < 0)
      {
        SakashoSystem.isDebugLogEnabled();
      }
      else
      {
        String microsText = text.substring(priceEnd, microsEnd);
        try
        {
          // Micros cannot be the text null; "5:abc:100:4990000:USD" fills every field.
          transaction.platformPriceAmountMicros = Long.parseLong(microsText);
        }
        catch (Throwable e)
        {
          return null;
        }
        int currencyStart = microsEnd + 1;
        if (microsEnd < 0)
        {
          return null;
        }
        // The currency is all text after the fourth colon, further colons included.
        String currencyText = text.substring(currencyStart);
        if (!currencyText.equals("null"))
          transaction.platformCurrencyCode = currencyText;
      }
      return transaction;
    }

    public Transaction()
    {
    }

    /**
     * Null price or micros leave those fields at 0.
     */
    public Transaction(int productId, String transactionId, String platformProductId, Integer platformPrice, Long platformPriceAmountMicros, String platformCurrencyCode, int recoveryAction)
    {
      this.productId = productId;
      this.transactionId = transactionId;
      this.platformProductId = platformProductId;
      if (platformPrice != null)
        this.platformPrice = platformPrice;
      if (platformPriceAmountMicros != null)
        this.platformPriceAmountMicros = platformPriceAmountMicros;
      this.platformCurrencyCode = platformCurrencyCode;
      this.recoveryAction = recoveryAction;
    }

    @Override
    public final String toString()
    {
      return "Transaction [productId=" + productId + ",transactionId=" + transactionId + ",platformProductId=" + platformProductId + ",platformPrice=" + platformPrice + ",platformPriceAmountMicros=" + platformPriceAmountMicros + ",platformCurrencyCode=" + platformCurrencyCode + ",recoveryAction=" + recoveryAction + "]";
    }
  }
}
