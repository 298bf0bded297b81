/*
 * Asks the store, on a worker thread, for the details of the given SKUs of one item type and
 * collects them by SKU. It then clears the helper's async flag and posts the result with the map
 * through the handler. Remote and JSON failures become error results instead of exceptions.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Asks the store for the details of the SKUs on its own thread and posts them, by SKU, to the
 * listener on the handler's thread.
 */
class QuerySkuDetailsTask implements Runnable {
    private final IabHelper helper;
    private final String itemType;
    private final ArrayList<String> skus;
    private final IabHelper.SkuDetailsListener listener;
    private final Handler handler;

    QuerySkuDetailsTask(IabHelper helper, String itemType, ArrayList<String> skus,
            IabHelper.SkuDetailsListener listener, Handler handler) {
        this.helper = helper;
        this.itemType = itemType;
        this.skus = skus;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        // Created before the call and always posted. On a parse error it holds the entries parsed
        // before the failure, next to the -1002 result.
        final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
        ErrorDetail result;
        try {
            Bundle query = new Bundle();
            // The SKUs travel to the store as a string list under ITEM_ID_LIST.
            query.putStringArrayList("ITEM_ID_LIST", skus);
            Bundle answer = helper.service.getSkuDetails(3, helper.context.getPackageName(), itemType, query);
            int response = IabHelper.getResponseCodeFromBundle(answer);
            ArrayList<String> list = answer.getStringArrayList("DETAILS_LIST");
            // A nonzero store code is checked first, so it is reported even when a detail list is
            // also present. A missing list with code 0 gives -1002.
            if (response != 0) {
                result = new ErrorDetail(response, "Error querying sku details.");
            } else if (list == null) {
                result = new ErrorDetail(-1002, "getSkuDetails() returned a bundle with neither an error nor a detail list.");
            } else {
                for (String json : list) {
                    SkuDetails sku = new SkuDetails(json);
                    // Keyed by each entry's own SKU; a duplicate SKU keeps the later entry.
                    details.put(sku.sku, sku);
                }
                result = new ErrorDetail(0, "Sku details query successful.");
            }
        } catch (RemoteException e) {
            result = new ErrorDetail(-1001, "Remote exception while querying sku details.");
        } catch (JSONException e) {
            result = new ErrorDetail(-1002, "Error parsing JSON response while querying sku details.");
        }
        // Cleared on every path before the callback, so the listener may start the next async
        // operation.
        helper.flagEndAsync();
        final ErrorDetail finalResult = result;
        // Once the helper is disposed, or when there is no listener, the details are discarded
        // without a callback.
        if (!helper.disposed && listener != null) {
            handler.post(new Runnable() {
                public void run() {
                    listener.onSkuDetailsFinished(finalResult, details);
                }
            });
        }
    }
}
