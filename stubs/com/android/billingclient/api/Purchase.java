// Stand-in for Play Billing's Purchase and Purchase.PurchasesResult. Only BillingClient.addTestPurchase makes one.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) { this.purchases = purchases; }

        public List<Purchase> getPurchasesList() { return purchases; }
    }

    private final String sku;
    final String skuType;

    Purchase(String sku, String skuType) { this.sku = sku; this.skuType = skuType; }

    public String getSku() { return sku; }
    public String getOrderId() { return "test-order-" + sku; }
    public String getPurchaseToken() { return "test-token-" + sku; }
    public int getPurchaseState() { return PurchaseState.PURCHASED; }
    /**
     * Always false in this stub, even after acknowledgePurchase; Play Billing reports whether the
     * purchase was acknowledged.
     */
    public boolean isAcknowledged() { return false; }
    public boolean isAutoRenewing() { return BillingClient.SkuType.SUBS.equals(skuType); }
}
