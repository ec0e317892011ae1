/*
 * Receives the subscription details requested in BillingSetupListener. On an OK response with a
 * non-empty list, it stores the first entry as the activity's skuDetails. Only one subscription
 * product is requested, so that entry stands for it.
 */
package jp.privara.lab.passmanager

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener

class SkuDetailsSubsResponseListener(private val connection:BillingSetupListener) : SkuDetailsResponseListener{
    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
        if (billingResult.responseCode ==BillingResponseCode.OK && skuDetailsList!!.isNotEmpty()){
            connection.activity.skuDetails = skuDetailsList.first()
        }
    }
}
