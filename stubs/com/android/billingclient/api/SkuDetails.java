// Stand-in for Play Billing's SkuDetails: a product as the store lists it; title and description are the sku, the price a placeholder.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku, type;

    SkuDetails(String sku, String type) { this.sku = sku; this.type = type; }

    public String getSku() { return sku; }
    public String getType() { return type; }
    public String getTitle() { return sku; }
    public String getDescription() { return sku; }
    public String getPrice() { return "-"; }
}
