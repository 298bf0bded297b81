// Stand-in game server routes of Play Billing payments (/v1/platform_payment/google/...), not the
// real server: the products a test lists, receipts checked for form and single use, the player's
// balances and subscription kept from the receipts it accepted.
package stubs.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.server.GameServer.Reply;

public final class PlayBillingRoutes {
    private static final String BASE = "/v1/platform_payment/google";
    private static final Map<String, JSONObject> products = new LinkedHashMap<>();
    private static final List<String> subscriptions = new ArrayList<>();
    private static final Set<String> usedTokens = new HashSet<>();
    private static final Map<String, Integer> balances = new HashMap<>(); // "player/currency" -> amount
    private static final Map<Integer, String> currentSubscription = new HashMap<>();

    private PlayBillingRoutes() {
    }

    /** Forgets products, receipts, balances and subscriptions. */
    public static synchronized void clear() {
        products.clear();
        subscriptions.clear();
        usedTokens.clear();
        balances.clear();
        currentSubscription.clear();
    }

    /** A product that gives amount of a virtual currency. */
    public static synchronized void product(String sku, int price, String currencyId, int amount) throws JSONException {
        products.put(sku, new JSONObject().put("id", products.size() + 1).put("price", price)
                .put("client_virtual_currency_id", currencyId).put("amount", amount)
                .put("platform_product_sku", new JSONObject().put("platform_sku", sku)));
    }

    /** A subscription; later ones are higher tiers. */
    public static synchronized void subscription(String sku, int price) throws JSONException {
        products.put(sku, new JSONObject().put("id", products.size() + 1).put("price", price)
                .put("platform_product_sku", new JSONObject().put("platform_sku", sku)));
        subscriptions.add(sku);
    }

    public static void install(final GameServer s) {
        s.route("GET", BASE + "/platform_products", r -> {
            synchronized (PlayBillingRoutes.class) {
                return Reply.json(200, new JSONObject().put("platform_products", new JSONArray(products.values())));
            }
        });
        s.route("GET", BASE + "/subscription_tier", r -> {
            synchronized (PlayBillingRoutes.class) {
                String toBuy = r.param("sku_to_buy");
                if (!subscriptions.contains(toBuy)) {
                    return Reply.error(400, "INVALID_ARGUMENT", "not a subscription: " + toBuy);
                }
                String current = currentSubscription.get(s.sessionPlayer(r));
                int step = current == null ? 0 : subscriptions.indexOf(toBuy) - subscriptions.indexOf(current);
                String mode = current == null ? "new" : step > 0 ? "upgrade" : step < 0 ? "downgrade" : "crossgrade";
                return Reply.json(200, new JSONObject().put("subscription_tier",
                        new JSONObject().put("purchase_mode", mode).put("current_sku", current == null ? JSONObject.NULL : current)));
            }
        });
        s.route("POST", BASE + "/inventories", r -> {
            synchronized (PlayBillingRoutes.class) {
                JSONObject body = r.json() instanceof JSONObject ? (JSONObject) r.json() : new JSONObject();
                JSONObject receipt;
                try {
                    receipt = new JSONObject(body.optString("receipt"));
                } catch (JSONException e) {
                    return Reply.error(400, "INVALID_RECEIPT", "receipt is not JSON");
                }
                String sku = receipt.optString("productId");
                String token = receipt.optString("purchaseToken");
                if (!products.containsKey(sku) || token.isEmpty() || receipt.optInt("purchaseState") != 1
                        || body.optString("signature").isEmpty()) {
                    return Reply.error(400, "INVALID_RECEIPT", "not a purchase of a listed product");
                }
                if (!usedTokens.add(token)) {
                    return Reply.error(409, "RECEIPT_ALREADY_USED", "receipt already used");
                }
                int player = s.sessionPlayer(r);
                JSONObject product = products.get(sku);
                JSONObject item = new JSONObject().put("platform_sku", sku).put("order_id", receipt.optString("orderId"));
                JSONArray playerBalances = new JSONArray();
                if (subscriptions.contains(sku)) {
                    currentSubscription.put(player, sku);
                } else {
                    String currencyId = product.getString("client_virtual_currency_id");
                    int balance = balances.merge(player + "/" + currencyId, product.getInt("amount"), Integer::sum);
                    item.put("client_virtual_currency_id", currencyId).put("amount", product.getInt("amount"));
                    playerBalances.put(new JSONObject().put("client_virtual_currency_id", currencyId).put("balance", balance));
                }
                return Reply.json(200, new JSONObject().put("already_given_inventory", false)
                        .put("inventories", new JSONArray().put(item)).put("balances", playerBalances));
            }
        });
        s.route("POST", BASE + "/subscription_statuses", r -> {
            synchronized (PlayBillingRoutes.class) {
                JSONArray statuses = new JSONArray();
                String current = currentSubscription.get(s.sessionPlayer(r));
                if (current != null) {
                    statuses.put(new JSONObject().put("platform_sku", current).put("active", true));
                }
                return Reply.json(200, new JSONObject().put("subscription_statuses", statuses));
            }
        });
    }
}
