/*
 * The store behind the Play Billing stand-in (see BillingClient), not Google Play: the products it
 * knows, the SKUs set paid, the owned purchases and the connections. It answers unpaid: a purchase
 * of a SKU nobody set paid ends cancelled. Its members are package-private: only code among the
 * tests (a class of this package under src/test) registers products or sets a SKU paid.
 */
package com.android.billingclient.api;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Currency;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all store state in static fields shared by every BillingClient until clear() resets them,
 * though the signing key survives clear(). purchase checks the catalogue first, then ownership,
 * then the paid set, then the replaced SKU, and only then signs and records a new owned purchase.
 */
final class PlayStore {
    static final int SERVICE_DISCONNECTED = -1;
    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int ITEM_UNAVAILABLE = 4;
    static final int ERROR = 6;
    static final int ITEM_ALREADY_OWNED = 7;
    static final int ITEM_NOT_OWNED = 8;
    static final int PURCHASED = 1;

    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    private static final Set<String> paid = new HashSet<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static KeyPair key;
    static int connectionsStarted;
    static int connectionsOpen;
    static BillingFlowParams lastFlow;

    private PlayStore() {
    }

    static synchronized void clear() {
        catalogue.clear();
        paid.clear();
        owned.clear();
        connectionsStarted = 0;
        connectionsOpen = 0;
        lastFlow = null;
    }

    /** A product of type "inapp" or "subs", priced in micros of the currency. */
    static synchronized void register(String sku, String type, long priceMicros, String currencyCode, String description) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        Currency currency = Currency.getInstance(currencyCode);
        format.setCurrency(currency);
        format.setMaximumFractionDigits(currency.getDefaultFractionDigits());
        format.setMinimumFractionDigits(currency.getDefaultFractionDigits());
        try {
            catalogue.put(sku, new SkuDetails(new JSONObject().put("productId", sku).put("type", type)
                    .put("price", format.format(BigDecimal.valueOf(priceMicros, 6)))
                    .put("price_amount_micros", priceMicros).put("price_currency_code", currencyCode)
                    .put("description", description)));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The test's paid switch: a purchase of this SKU completes. */
    static synchronized void setPaid(String sku, boolean isPaid) {
        if (isPaid) {
            paid.add(sku);
        } else {
            paid.remove(sku);
        }
    }

    /** A completed purchase of the SKU, owned from now on, its JSON signed with the store's key. */
    static synchronized Purchase own(String packageName, String sku, String accountId) {
        try {
            JSONObject json = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", packageName).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", PURCHASED)
                    .put("purchaseToken", UUID.randomUUID().toString()).put("acknowledged", false);
            if (accountId != null) {
                json.put("obfuscatedAccountId", accountId);
            }
            String text = json.toString();
            if (key == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                key = generator.generateKeyPair();
            }
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(key.getPrivate());
            signer.update(text.getBytes(StandardCharsets.UTF_8));
            Purchase purchase = new Purchase(text, Base64.getEncoder().encodeToString(signer.sign()));
            owned.put(sku, purchase);
            return purchase;
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized void connected(boolean open) {
        if (open) {
            connectionsStarted++;
            connectionsOpen++;
        } else {
            connectionsOpen--;
        }
    }

    static synchronized SkuDetails details(String sku) {
        return catalogue.get(sku);
    }

    static synchronized List<Purchase> owned(String type) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase purchase : owned.values()) {
            SkuDetails details = catalogue.get(purchase.getSku());
            if (details != null && details.getType().equals(type)) {
                list.add(purchase);
            }
        }
        return list;
    }

    /** Buys the flow's SKU: unpaid (the default) cancels; an owned SKU can't be bought again. */
    static synchronized BillingResult purchase(String packageName, BillingFlowParams flow, List<Purchase> out) {
        lastFlow = flow;
        String sku = flow.skuDetails.getSku();
        if (!catalogue.containsKey(sku)) {
            return new BillingResult(ITEM_UNAVAILABLE, "Unknown product");
        }
        if (owned.containsKey(sku)) {
            return new BillingResult(ITEM_ALREADY_OWNED, "Item already owned");
        }
        if (!paid.contains(sku)) {
            return new BillingResult(USER_CANCELED, "Not paid");
        }
        if (flow.oldSku != null) {
            if (owned.remove(flow.oldSku) == null) {
                return new BillingResult(ERROR, "The replaced subscription is not owned");
            }
        }
        out.add(own(packageName, sku, flow.obfuscatedAccountId));
        return new BillingResult(OK, "");
    }

    static synchronized BillingResult consume(String purchaseToken) {
        for (Iterator<Purchase> it = owned.values().iterator(); it.hasNext();) {
            Purchase purchase = it.next();
            if (purchase.getPurchaseToken().equals(purchaseToken)
                    && "inapp".equals(catalogue.get(purchase.getSku()).getType())) {
                it.remove();
                return new BillingResult(OK, "");
            }
        }
        return new BillingResult(ITEM_NOT_OWNED, "Item not owned");
    }
}
