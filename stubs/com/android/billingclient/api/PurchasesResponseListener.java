package com.android.billingclient.api;

import java.util.List;

// Stand-in for Google Play Billing's PurchasesResponseListener: gets the answer to a purchase query.
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
