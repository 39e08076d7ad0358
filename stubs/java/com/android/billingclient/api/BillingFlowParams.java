// Stand-in for Play billing's purchase-flow parameters.
package com.android.billingclient.api;

public final class BillingFlowParams {
    private String sku;

    public String getSku() {
        return sku;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            // The type is dropped here, while Play billing keeps it.
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
