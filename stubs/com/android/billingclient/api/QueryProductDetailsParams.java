package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

// Stand-in for Google Play Billing's QueryProductDetailsParams: the products a product query asks for.
public class QueryProductDetailsParams {
    private final List<Product> productList;

    private QueryProductDetailsParams(List<Product> productList) {
        this.productList = productList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    List<Product> getProductList() {
        return productList;
    }

    public static final class Builder {
        private List<Product> productList = new ArrayList<>();

        private Builder() {
        }

        public Builder setProductList(List<Product> productList) {
            this.productList = new ArrayList<>(productList);
            return this;
        }

        /**
         * Builds with an empty product list, where Play Billing's builder throws.
         */
        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(productList);
        }
    }

    public static final class Product {
        private final String productId;

        private Product(String productId) {
            this.productId = productId;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        String getProductId() {
            return productId;
        }

        public static final class Builder {
            private String productId;

            private Builder() {
            }

            public Builder setProductId(String productId) {
                this.productId = productId;
                return this;
            }

            // The stand-in only sells in-app products, so the type is not kept.
            public Builder setProductType(String productType) {
                return this;
            }

            /**
             * Builds without an id, where Play Billing requires both an id and a type.
             */
            public Product build() {
                return new Product(productId);
            }
        }
    }
}
