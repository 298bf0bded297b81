/*
 * Queries the store on a worker thread for owned in-app purchases and keeps only those whose
 * signature verifies. It clears the helper's async flag, then posts the result and inventory to
 * the listener through the handler. Failures are turned into an ErrorDetail rather than thrown.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Asks the store for the owned in-app items on its own thread and posts the inventory (purchases
 * whose signature verifies) to the listener on the handler's thread.
 */
class QueryInventoryTask implements Runnable {
    private final IabHelper helper;
    private final IabHelper.InventoryListener listener;
    private final Handler handler;

    QueryInventoryTask(IabHelper helper, IabHelper.InventoryListener listener, Handler handler) {
        this.helper = helper;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        final Inventory inventory = new Inventory();
        ErrorDetail result;
        try {
            result = queryPurchases(inventory);
        } catch (RemoteException e) {
            // -1001 marks a failed service call and -1002 bad JSON, matching IabHelper's
            // descriptions.
            result = new ErrorDetail(-1001, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            result = new ErrorDetail(-1002, "Error parsing JSON response while refreshing inventory.");
        }
        // Cleared on every path, success or error, before the callback is posted.
        helper.flagEndAsync();
        final ErrorDetail finalResult = result;
        if (!helper.disposed && listener != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The inventory is posted even on error and may then be empty or partly
                    // filled.
                    listener.onQueryInventoryFinished(finalResult, inventory);
                }
            });
        }
    }

    private ErrorDetail queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        // The 3 is the billing API version. The null continuation token asks for the first page of
        // results.
        Bundle owned = helper.service.getPurchases(3, helper.context.getPackageName(), "inapp", null);
        int response = IabHelper.getResponseCodeFromBundle(owned);
        if (response != 0) {
            return new ErrorDetail(response, "Error refreshing inventory (querying owned items).");
        }
        // The two lists are parallel: the signature at index i belongs to the purchase data at
        // index i.
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        if (data == null || signatures == null) {
            return new ErrorDetail(-1002, "Bundle returned from getPurchases() doesn't contain required fields.");
        }
        for (int i = 0; i < data.size(); i++) {
            // A purchase whose signature fails is left out silently and does not turn the result
            // into an error.
            if (helper.verifyPurchase(data.get(i), signatures.get(i))) {
                Purchase purchase = new Purchase("inapp", data.get(i), signatures.get(i));
                // Keyed by SKU, so a later entry with the same SKU replaces an earlier one.
                inventory.purchaseMap.put(purchase.sku, purchase);
            }
        }
        return new ErrorDetail(0, "Inventory refresh successful.");
    }
}
