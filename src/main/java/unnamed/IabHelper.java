/*
 * Talks to the Play Store's in-app billing v3 service. The SetupServiceConnection marks the helper
 * set up once the bound service reports in-app support. After that, each async operation is
 * bracketed by flagStartAsync and flagEndAsync, so only one runs at a time. The buy screen's
 * answer arrives through handleActivityResult, which builds the Purchase and accepts it only when
 * verifyPurchase checks its signature against publicKey. Purchases and inventory entries are all
 * filtered through that same check.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import org.json.JSONException;

/**
 * The link to the Play Store's in-app billing v3 service: setup through the bound service, one
 * asynchronous operation at a time, the buy result, and the purchase signature check against the
 * game's public key. PaymentClient and the tasks drive the service calls.
 */
public class IabHelper {
    Context context;
    IInAppBillingService service;
    ServiceConnection serviceConnection;
    /** Non-null while the service is bound and set up. */
    String status;
    /**
     * Set only after the service reports in-app billing support; checkSetupDone throws until then.
     */
    boolean setupDone;
    boolean disposed;
    boolean subscriptionsSupported;
    boolean debugLogging;
    /** Base64 of the game's RSA public key; purchases are accepted only with a signature it verifies. */
    String publicKey;
    /**
     * The request code the buy flow was launched with; handleActivityResult ignores results
     * carrying any other code.
     */
    int requestCode;
    /**
     * The item type recorded for the purchase being bought; it becomes the Purchase's itemType.
     */
    String purchasingItemType;
    PurchaseListener purchaseListener;
    /**
     * Guarded by the synchronized flag methods, since the tasks clear it from their own worker
     * threads.
     */
    private boolean asyncInProgress;
    private String asyncOperation = "";

    public IabHelper(Context context) {
        this.context = context;
    }

    void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Throws rather than queueing, so a caller starting a second operation learns at once which
     * one is still running.
     */
    synchronized void flagStartAsync(String operation) {
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    synchronized void flagEndAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    /** The RESPONSE_CODE of a bundle from the service; absent means 0. */
    static int getResponseCodeFromBundle(Bundle bundle) {
        Object code = bundle != null ? bundle.get("RESPONSE_CODE") : null;
        if (code == null) {
            return 0;
        }
        // Accepting any Number covers the code arriving as either an Integer or a Long.
        if (code instanceof Number) {
            return ((Number) code).intValue();
        }
        throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
    }

    /**
     * Positive codes come from the store and negative ones from this helper. An unlisted code
     * still gets a label: for example, 2 yields "2:Unknown".
     */
    static String getResponseDesc(int code) {
        switch (code) {
        case 0: return "0:OK";
        case 1: return "1:User Canceled";
        case 3: return "3:Billing Unavailable";
        case 4: return "4:Item unavailable";
        case 5: return "5:Developer Error";
        case 6: return "6:Error";
        case 7: return "7:Item Already Owned";
        case 8: return "8:Item not owned";
        case -1001: return "-1001:Remote exception during initialization";
        case -1002: return "-1002:Bad response received";
        case -1003: return "-1003:Purchase signature verification failed";
        case -1004: return "-1004:Send intent failed";
        case -1005: return "-1005:User cancelled";
        case -1006: return "-1006:Unknown purchase response";
        case -1007: return "-1007:Missing token";
        case -1008: return "-1008:Unknown error";
        case -1009: return "-1009:Subscriptions not available";
        case -1010: return "-1010:Invalid consumption attempt";
        case -1012: return "-1012:Purchase screen left without a result";
        default: return code + ":Unknown";
        }
    }

    /**
     * The buy screen's answer for the flow launched with requestCode: the purchase when the store
     * answers OK with data whose signature the public key verifies, else the failure.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code belongs to some other activity result; false lets the caller
        // handle it, and no state is touched.
        if (requestCode != this.requestCode) {
            return false;
        }
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // The buy flow ends here whatever the outcome, before the listener runs.
        flagEndAsync();
        PurchaseListener listener = purchaseListener;
        if (data == null) {
            listener.onPurchaseFinished(new ErrorDetail(-1002, "Null data in IAB result"), null);
            return true;
        }
        int response = getResponseCodeFromBundle(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Only RESULT_OK together with response 0 counts as a purchase. For example, RESULT_OK
        // with response 7 reports "7:Item Already Owned" with no purchase, and a cancel reports
        // -1005.
        if (resultCode == Activity.RESULT_OK && response == 0) {
            if (purchaseData == null || signature == null) {
                listener.onPurchaseFinished(new ErrorDetail(-1008, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                purchase = new Purchase(purchasingItemType, purchaseData, signature);
            } catch (JSONException e) {
                listener.onPurchaseFinished(new ErrorDetail(-1002, "Failed to parse purchase data."), null);
                return true;
            }
            // On a failed check the parsed purchase is still handed over with -1003, so the
            // listener can see which SKU was rejected.
            if (!verifyPurchase(purchaseData, signature)) {
                listener.onPurchaseFinished(new ErrorDetail(-1003, "Signature verification failed for sku " + purchase.sku), purchase);
                return true;
            }
            listener.onPurchaseFinished(new ErrorDetail(0, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onPurchaseFinished(new ErrorDetail(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new ErrorDetail(-1005, "User canceled."), null);
        } else {
            listener.onPurchaseFinished(new ErrorDetail(-1006, "Unknown purchase response."), null);
        }
        return true;
    }

    /** SHA1withRSA of the purchase data under the public key; false without a key. */
    boolean verifyPurchase(String purchaseData, String signature) {
        // With no key configured, every purchase is rejected.
        if (publicKey == null || publicKey.length() == 0) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(ErrorDetail result);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(ErrorDetail result, Purchase purchase);
    }

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, ErrorDetail result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(ErrorDetail result, Inventory inventory);
    }

    public interface SkuDetailsListener {
        void onSkuDetailsFinished(ErrorDetail result, Map<String, SkuDetails> skuDetails);
    }

    /**
     * Takes the bound service, checks it supports in-app items (and notes subscriptions), marks the
     * helper set up and reports to the listener.
     */
    static class SetupServiceConnection implements ServiceConnection {
        private final IabHelper helper;
        private final OnIabSetupFinishedListener listener;

        SetupServiceConnection(IabHelper helper, OnIabSetupFinishedListener listener) {
            this.helper = helper;
            this.listener = listener;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A connection that completes after disposal is ignored, and the listener is not
            // called.
            if (helper.disposed) {
                return;
            }
            helper.service = IInAppBillingService.Stub.asInterface(binder);
            String packageName = helper.context.getPackageName();
            try {
                // In-app support is required. Subscription support is only recorded, and its
                // absence does not fail setup.
                int response = helper.service.isBillingSupported(3, packageName, "inapp");
                if (response != 0) {
                    listener.onIabSetupFinished(new ErrorDetail(response, "Error checking for billing v3 support."));
                    return;
                }
                helper.subscriptionsSupported = helper.service.isBillingSupported(3, packageName, "subs") == 0;
            } catch (RemoteException e) {
                listener.onIabSetupFinished(new ErrorDetail(-1001, "RemoteException while setting up in-app billing."));
                return;
            }
            helper.setupDone = true;
            helper.status = "connected";
            listener.onIabSetupFinished(new ErrorDetail(0, "Setup successful."));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service is dropped so it is not reused after the connection is lost.
            helper.service = null;
            helper.status = null;
        }
    }
}
