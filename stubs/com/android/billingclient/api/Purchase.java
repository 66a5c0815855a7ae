package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

// Stand-in for Google Play Billing's Purchase: an acknowledged, purchased order of some products.
public class Purchase {

    public interface PurchaseState {
        int PURCHASED = 1;
    }

    private final List<String> products;

    Purchase(List<String> products) {
        this.products = new ArrayList<>(products);
    }

    public List<String> getProducts() {
        return products;
    }

    /**
     * Fixed values here; Play Billing reads state and acknowledgement from the purchase data.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return true;
    }

    public String getOrderId() {
        return "test-order-" + String.join("-", products);
    }

    public String getPurchaseToken() {
        return "test-token-" + String.join("-", products);
    }
}
