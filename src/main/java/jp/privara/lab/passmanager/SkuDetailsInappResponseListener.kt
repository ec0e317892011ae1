/*
 * Receives the in-app product details requested in BillingSetupListener and puts them in the
 * shared InapppurchaseFragment.skuDetails, replacing whatever it held.
 */
package jp.privara.lab.passmanager

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import jp.privara.lab.passmanager.Fragment.Inappurchase.InapppurchaseFragment

object SkuDetailsInappResponseListener : SkuDetailsResponseListener{
    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
        InapppurchaseFragment.skuDetails = skuDetailsList!!
    }
}
