/*
 * Enumerates subscription items, each pairing a product id with its billing type; skuList wraps
 * that id for a details query.
 */
package jp.privara.lab.passmanager.Fragment.Inappurchase

import com.android.billingclient.api.BillingClient

enum class BillingItem(val sku: String, val skutype: String) {
    PlatinumUser("platinum_user", BillingClient.SkuType.SUBS),
    TestUser("android.test.purchased", BillingClient.SkuType.SUBS),
    ;

    fun skuList(): List<String> {
        return listOf(sku)
    }

}
