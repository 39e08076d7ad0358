// Stand-in for Play billing's SKU query parameters.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams {
    private List<String> skusList = new ArrayList<>();

    public List<String> getSkusList() {
        return skusList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            params.skusList = skusList;
            return this;
        }

        public Builder setType(String type) {
            // The type is dropped here, while Play billing keeps it.
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}
