package com.android.billingclient.api;

/* Stand-in for Google Play Billing Library 1.x: see BillingClient. */
public interface BillingClientStateListener {

    void onBillingSetupFinished(int billingResponseCode);

    void onBillingServiceDisconnected();
}
