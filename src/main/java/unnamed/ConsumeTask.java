/*
 * Consumes a batch of purchases on a worker thread, one store call per purchase. It clears the
 * helper's async flag once the whole batch is done, then posts one result per purchase to the
 * listener through the handler, in list order.
 */
package unnamed;

import android.os.Handler;
import android.os.RemoteException;

import java.util.List;

/**
 * Consumes the purchases at the store on its own thread and posts each outcome to the listener on
 * the handler's thread.
 */
class ConsumeTask implements Runnable {
    private final IabHelper helper;
    private final List<Purchase> purchases;
    private final IabHelper.ConsumeListener listener;
    private final Handler handler;

    ConsumeTask(IabHelper helper, List<Purchase> purchases, IabHelper.ConsumeListener listener, Handler handler) {
        this.helper = helper;
        this.purchases = purchases;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        // Each result is stored at its purchase's index, so the second loop can pair them back up.
        final ErrorDetail[] results = new ErrorDetail[purchases.size()];
        for (int i = 0; i < results.length; i++) {
            results[i] = consume(purchases.get(i));
        }
        // Cleared before any callback is posted, so a listener can start the next async operation
        // right away.
        helper.flagEndAsync();
        for (int i = 0; i < results.length; i++) {
            final Purchase purchase = purchases.get(i);
            final ErrorDetail result = results[i];
            // Disposal is checked separately for each purchase; if the helper is disposed partway
            // through, the later callbacks are dropped.
            if (!helper.disposed && listener != null) {
                handler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }
    }

    private ErrorDetail consume(Purchase purchase) {
        // Only in-app items are consumable; any other type, such as subscriptions, fails with
        // -1010 without calling the store.
        if (!"inapp".equals(purchase.itemType)) {
            return new ErrorDetail(-1010, "Items of type '" + purchase.itemType + "' can't be consumed.");
        }
        // Purchase sets a missing purchaseToken to "", so both an empty and a null token fail with
        // -1007.
        if (purchase.token == null || purchase.token.length() == 0) {
            return new ErrorDetail(-1007, "PurchaseInfo is missing token for sku: " + purchase.sku);
        }
        try {
            // The 3 is the billing API version. A nonzero answer is the store's own error code and
            // is passed on unchanged.
            int response = helper.service.consumePurchase(3, helper.context.getPackageName(), purchase.token);
            if (response != 0) {
                return new ErrorDetail(response, "Error consuming sku " + purchase.sku);
            }
            return new ErrorDetail(0, "Successful consume of sku " + purchase.sku);
        } catch (RemoteException e) {
            return new ErrorDetail(-1001, "Remote exception while consuming. PurchaseInfo: " + purchase);
        }
    }
}
