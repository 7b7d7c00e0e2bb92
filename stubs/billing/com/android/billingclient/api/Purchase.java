package com.android.billingclient.api;

import java.util.List;

/* Stand-in for Google Play Billing Library 1.x: see BillingClient. */
public class Purchase {

    private String sku;

    /**
     * Always null here; the library gives the purchased SKU.
     */
    public String getSku() {
        return sku;
    }

    public static class PurchasesResult {

        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
