// Stand-in for the Play Store's in-app billing v3 service, not the real one (test code only). It
// knows the SKUs a test registers and answers UNPAID: a buy ends cancelled and nothing is owned,
// unless the test marks a SKU as paid (the buy then answers the purchase data, signed with this
// stand-in's key) or gives the player a purchase. install() registers it under Robolectric for
// the BIND intent in the Play Store package.
package stubs.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public final class PlayStoreService extends IInAppBillingService.Stub {
    private final KeyPair keys;
    private final Map<String, JSONObject> skus = new LinkedHashMap<>();
    private final Map<String, String[]> owned = new LinkedHashMap<>(); // sku -> {data, signature}
    private final Set<String> paid = new HashSet<>();
    private final List<String> consumed = new ArrayList<>();
    private String[] buy; // {sku, developerPayload} of the open buy screen

    private PlayStoreService() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

    /** A new store, bound when the app binds the in-app billing service. */
    public static PlayStoreService install() throws Exception {
        PlayStoreService store = new PlayStoreService();
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
        return store;
    }

    // ---- what tests set and read

    /** The key the store signs purchases with (Base64 X.509), as the game's console gives it. */
    public String publicKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    public synchronized void sku(String sku, String title, String description, long priceMicros, String currency)
            throws JSONException {
        skus.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
                .put("description", description).put("price", String.format("%s %,d", currency, priceMicros / 1000000))
                .put("price_amount_micros", priceMicros).put("price_currency_code", currency));
    }

    /** Buys of the SKU are paid from now on. */
    public synchronized void pay(String sku) {
        paid.add(sku);
    }

    /** The player owns a paid purchase of the SKU. */
    public synchronized void own(String sku, String developerPayload) throws Exception {
        String data = new JSONObject().put("orderId", "GPA." + System.nanoTime()).put("packageName",
                RuntimeEnvironment.getApplication().getPackageName()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", "token-" + System.nanoTime()).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        owned.put(sku, new String[] {data, Base64.getEncoder().encodeToString(signer.sign())});
    }

    public synchronized boolean owns(String sku) {
        return owned.containsKey(sku);
    }

    public synchronized List<String> consumed() {
        return new ArrayList<>(consumed);
    }

    /**
     * The user's answer on the buy screen the activity launched: the signed purchase when the SKU
     * is paid, else a cancel.
     */
    public void answerBuy(Activity activity) throws Exception {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        String[] open;
        synchronized (this) {
            open = buy;
            buy = null;
        }
        if (request == null || open == null) {
            throw new AssertionError("no buy screen open");
        }
        Intent data = new Intent();
        if (paid.contains(open[0])) {
            own(open[0], open[1]);
            data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", owned.get(open[0])[0])
                    .putExtra("INAPP_DATA_SIGNATURE", owned.get(open[0])[1]);
            shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, data);
        } else {
            shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, data.putExtra("RESPONSE_CODE", 1));
        }
    }

    // ---- the service

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (skus.containsKey(sku)) {
                details.add(skus.get(sku).toString());
            }
        }
        Bundle out = new Bundle();
        out.putInt("RESPONSE_CODE", 0);
        out.putStringArrayList("DETAILS_LIST", details);
        return out;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle out = new Bundle();
        if (!skus.containsKey(sku) || owned.containsKey(sku)) {
            out.putInt("RESPONSE_CODE", skus.containsKey(sku) ? 7 : 4);
            return out;
        }
        buy = new String[] {sku, developerPayload};
        out.putInt("RESPONSE_CODE", 0);
        out.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending"),
                PendingIntent.FLAG_IMMUTABLE));
        return out;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>(owned.keySet());
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle out = new Bundle();
        out.putInt("RESPONSE_CODE", 0);
        out.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return out;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
            if (purchase.getValue()[0].contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
                owned.remove(purchase.getKey());
                consumed.add(purchase.getKey());
                return 0;
            }
        }
        return 8;
    }
}
