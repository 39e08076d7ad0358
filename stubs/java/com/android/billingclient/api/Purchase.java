// Stand-in for Play billing's purchase: the purchased SKU and the purchase's data.
package com.android.billingclient.api;

public final class Purchase {
    private final String sku;
    private final String originalJson;

    public Purchase(String sku, String originalJson) {
        this.sku = sku;
        this.originalJson = originalJson;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
