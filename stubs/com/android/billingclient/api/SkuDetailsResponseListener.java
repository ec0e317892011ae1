// Stand-in for Play Billing's SkuDetailsResponseListener (Java, so Kotlin may override with List or MutableList).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
