package com.android.billingclient.api;

import java.util.List;

/* Stand-in for Google Play Billing Library 1.x: see BillingClient. */
public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
