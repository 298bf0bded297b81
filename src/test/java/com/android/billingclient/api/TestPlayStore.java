package com.android.billingclient.api;

import org.robolectric.RuntimeEnvironment;

/** Test code's hold on the Play Billing stand-in's store: products, the paid switch, owned purchases. */
public final class TestPlayStore {
    private TestPlayStore() {
    }

    public static void clear() {
        PlayStore.clear();
    }

    public static void register(String sku, String type, long priceMicros, String currencyCode, String description) {
        PlayStore.register(sku, type, priceMicros, currencyCode, description);
    }

    public static void setPaid(String sku) {
        PlayStore.setPaid(sku, true);
    }

    /** An earlier purchase of the SKU, not yet consumed. */
    public static void own(String sku) {
        PlayStore.own(RuntimeEnvironment.getApplication().getPackageName(), sku, null);
    }

    public static boolean owns(String sku) {
        return PlayStore.owned("inapp").stream().anyMatch(p -> p.getSku().equals(sku))
                || PlayStore.owned("subs").stream().anyMatch(p -> p.getSku().equals(sku));
    }

    public static int connectionsStarted() {
        return PlayStore.connectionsStarted;
    }

    public static int connectionsOpen() {
        return PlayStore.connectionsOpen;
    }

    /** The last purchase flow's replaced SKU. */
    public static String lastOldSku() {
        return PlayStore.lastFlow.oldSku;
    }

    public static int lastProrationMode() {
        return PlayStore.lastFlow.prorationMode;
    }
}
