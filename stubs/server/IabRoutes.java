// Stand-in game server routes of the in-app billing v3 payment area (products, transactions,
// virtual currency, lot products, payment history, payment version); not the real server. Answers
// come from the request and this stand-in's own state: product N has platform product id "sku_N"
// and price N*100; a page of products is the ids (page-1)*ipp+1 .. page*ipp; transactions are
// opened, closed with a receipt, or cancelled by action, and answer TRANSACTION_* errors after;
// a SKU holding "v2" is a payment_v2 product, others payment_v1.
package stubs.server;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.server.GameServer.Reply;

public final class IabRoutes {

    private IabRoutes() {
    }

    public static void install(final GameServer s) {
        final Map<String, JSONObject> transactions = new LinkedHashMap<>();
        final Map<Integer, Integer> rounds = new LinkedHashMap<>();

        s.route("GET", "/v2/payment/products", r -> {
            int page = Integer.parseInt(r.param("page"));
            int ipp = Integer.parseInt(r.param("ipp"));
            JSONArray products = new JSONArray();
            for (int id = (page - 1) * ipp + 1; id <= page * ipp; id++) {
                JSONObject product = product(id, r.param("currency_id"));
                product.put("type", Integer.parseInt(r.param("type")));
                if (r.param("label") != null) {
                    product.put("label", Integer.parseInt(r.param("label")));
                }
                if ("true".equals(r.param("with_item_set_detail"))) {
                    product.put("item_set_detail", new JSONObject().put("product_id", id).put("items", new JSONArray()));
                }
                products.put(product);
            }
            return Reply.json(200, new JSONObject().put("products", products));
        });
        s.route("GET", "/v2/payment/product/\\d+", r ->
                Reply.json(200, new JSONObject().put("product", product(Integer.parseInt(last(r.path)), r.param("currency_id")))));

        // A new open transaction for the product and the store price sent.
        s.route("POST", "/v2/payment/transaction", r -> {
            JSONObject body = (JSONObject) r.json();
            synchronized (transactions) {
                String id = "tx" + (transactions.size() + 1) + "-" + s.randomToken().substring(0, 8);
                JSONObject tx = new JSONObject(body.toString()).put("transaction_id", id).put("status", "open");
                transactions.put(id, tx);
                return Reply.json(200, tx);
            }
        });
        // POST with an "iab" receipt closes it; PUT with an "action" cancels (0) or aborts (1) it.
        s.route(null, "/v2/payment/transaction/[^/]+", r -> {
            JSONObject body = (JSONObject) r.json();
            synchronized (transactions) {
                JSONObject tx = transactions.get(last(r.path));
                Reply refused = refusal(tx);
                if (refused != null) {
                    return refused;
                }
                if ("POST".equals(r.method)) {
                    JSONObject iab = body.getJSONObject("iab");
                    if (iab.isNull("receipt") || iab.isNull("signature")) {
                        return Reply.error(400, "INVALID_ARGUMENT", "receipt and signature required");
                    }
                    tx.put("status", "closed").put("receipt", iab.getString("receipt")).put("recovery", body.optBoolean("recovery"));
                } else {
                    tx.put("status", body.getInt("action") == 0 ? "canceled" : "aborted");
                }
                return Reply.json(200, tx);
            }
        });
        // The product's open transaction ends as aborted (DELETE carries no action).
        s.route("DELETE", "/v2/payment/product_transaction/\\d+", r -> {
            synchronized (transactions) {
                for (JSONObject tx : transactions.values()) {
                    if (tx.getInt("product_id") == Integer.parseInt(last(r.path)) && tx.getString("status").equals("open")) {
                        return Reply.json(200, tx.put("status", "aborted"));
                    }
                }
            }
            return Reply.error(404, "TRANSACTION_NOT_FOUND", "no open transaction");
        });
        s.route("GET", "/v2/payment", r -> {
            JSONArray payments = new JSONArray();
            synchronized (transactions) {
                for (JSONObject tx : transactions.values()) {
                    if (tx.getString("status").equals("closed")) {
                        payments.put(tx);
                    }
                }
            }
            return Reply.json(200, new JSONObject().put("payments", payments).put("cursor", r.param("cursor")).put("next_cursor", JSONObject.NULL));
        });
        s.route("GET", "/v2/payment/bought_quantity/[\\d,]+", r -> {
            JSONArray out = new JSONArray();
            for (String id : last(r.path).split(",")) {
                int count = 0;
                synchronized (transactions) {
                    for (JSONObject tx : transactions.values()) {
                        if (tx.getString("status").equals("closed") && tx.getInt("product_id") == Integer.parseInt(id)) {
                            count += tx.optInt("quantity", 1);
                        }
                    }
                }
                out.put(new JSONObject().put("product_id", Integer.parseInt(id)).put("bought_quantity", count));
            }
            return Reply.json(200, new JSONObject().put("bought_quantities", out));
        });
        s.route("GET", "/v2/payment/products_bought_quantity_by_group/[\\d,]+", r -> {
            JSONArray out = new JSONArray();
            for (String id : last(r.path).split(",")) {
                out.put(new JSONObject().put("item_set_id", Integer.parseInt(id)).put("bought_quantity", 0));
            }
            return Reply.json(200, new JSONObject().put("bought_quantities", out));
        });

        // A purchase paid with client virtual currency (keys: with the player's saved data).
        s.route(null, "/v2/virtual_currency(/[^/]+)?", r -> {
            JSONObject body = (JSONObject) r.json();
            return Reply.json(200, new JSONObject().put("payment", body).put("dont_delete", r.param("dont_delete") != null));
        });
        s.route("GET", "/v2/virtual_currency/balances(_with_expired_at)?/[\\d,]+", r -> {
            boolean withExpiry = r.path.contains("_with_expired_at");
            JSONArray balances = new JSONArray();
            for (String id : last(r.path).split(",")) {
                JSONObject balance = new JSONObject().put("client_virtual_currency_id", Integer.parseInt(id)).put("balance", 0);
                if (withExpiry) {
                    balance.put("expired_at", JSONObject.NULL);
                }
                balances.put(balance);
            }
            return Reply.json(200, new JSONObject().put("balances", balances));
        });

        // Lot products: the box of a round; the player's box is at round 1 until upgraded.
        s.route("GET", "/v1/payment/lot_products/\\d+/box_master", r -> {
            int round = Integer.parseInt(r.param("round"));
            return Reply.json(200, new JSONObject().put("lot_product_id", Integer.parseInt(r.path.split("/")[4]))
                    .put("round", round).put("box_master", new JSONArray()));
        });
        s.route(null, "/v1/payment/lot_products/\\d+/player_box(/upgrade)?", r -> {
            int id = Integer.parseInt(r.path.split("/")[4]);
            synchronized (rounds) {
                int round = rounds.getOrDefault(id, 1) + (r.path.endsWith("/upgrade") ? 1 : 0);
                rounds.put(id, round);
                return Reply.json(200, new JSONObject().put("lot_product_id", id).put("round", round));
            }
        });

        s.route("GET", "/v1/platform_payment/product_payment_version/[^/]+", r ->
                Reply.json(200, new JSONObject().put("payment_version", last(r.path).contains("v2") ? "payment_v2" : "payment_v1")));
    }

    private static JSONObject product(int id, String currencyId) throws Exception {
        return new JSONObject().put("product_id", id).put("platform_product_id", "sku_" + id)
                .put("currency_id", currencyId == null ? JSONObject.NULL : Integer.parseInt(currencyId))
                .put("name", "Product " + id).put("price", id * 100);
    }

    /** Why a transaction cannot change any more, or null while it is open. */
    private static Reply refusal(JSONObject tx) throws Exception {
        if (tx == null) {
            return Reply.error(404, "TRANSACTION_NOT_FOUND", "no such transaction");
        }
        switch (tx.getString("status")) {
        case "closed":
            return Reply.error(409, "TRANSACTION_ALREADY_CLOSED", "transaction already closed");
        case "canceled":
            return Reply.error(409, "TRANSACTION_ALREADY_CANCELED", "transaction already canceled");
        default:
            return null;
        }
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
