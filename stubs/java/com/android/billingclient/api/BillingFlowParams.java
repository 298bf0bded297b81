/*
 * Stand-in for Google's Play Billing library (see BillingClient): what a purchase flow buys, for
 * which (obfuscated) account, and which subscription it replaces with which proration mode.
 */
package com.android.billingclient.api;

/**
 * Holds the builder's values unchecked: build accepts a missing SkuDetails, whereas Play Billing's
 * build throws IllegalArgumentException.
 */
public final class BillingFlowParams {
    final SkuDetails skuDetails;
    final String oldSku;
    final String obfuscatedAccountId;
    final int prorationMode;

    private BillingFlowParams(Builder b) {
        skuDetails = b.skuDetails;
        oldSku = b.oldSku;
        obfuscatedAccountId = b.obfuscatedAccountId;
        prorationMode = b.prorationMode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private SkuDetails skuDetails;
        private String oldSku;
        private String obfuscatedAccountId;
        private int prorationMode;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder setOldSku(String oldSku) {
            this.oldSku = oldSku;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public Builder setReplaceSkusProrationMode(int prorationMode) {
            this.prorationMode = prorationMode;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(this);
        }
    }
}
