package com.android.billingclient.api;

/*
 * Stand-in for Google Play Billing Library 1.x, which is not rebuilt here (see BillingClient).
 * */
public class SkuDetails {

    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
