package com.android.billingclient.api;

// Stand-in for Google Play Billing's ProductDetails: a product on offer, known by its id.
public class ProductDetails {
    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
