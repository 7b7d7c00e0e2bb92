package com.android.billingclient.api;

/* Stand-in for Google Play Billing Library 1.x: see BillingClient. */
public class SkuDetails {

    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
