package com.android.billingclient.api;

// Stand-in for Google Play Billing's BillingClientStateListener: told when the connection is ready or lost.
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
