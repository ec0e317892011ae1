/*
 * Reacts to the billing client finishing its connection: runs the optional success callback, then
 * asks for details of five one-time products and one subscription, and restores feature flags in
 * prefs from subscription purchases. In-app details go to SkuDetailsInappResponseListener;
 * subscription details go to SkuDetailsSubsResponseListener, which writes back through this
 * listener's activity. activity.billingClient must be the client this listener was attached to.
 */
package jp.privara.lab.passmanager

import android.widget.Toast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetailsParams

class BillingSetupListener(internal val activity:MainActivity,private val executeOnSuccess:Runnable?) : BillingClientStateListener{

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingResponseCode.OK) {
            // The billing client is ready. You can query purchases here.
            executeOnSuccess?.run()
        }

        val inappSkuList = listOf<String>("add_category","add_make_pass","add_photo","auto_login","premium_user")
        val inappParams = SkuDetailsParams.newBuilder().setSkusList(inappSkuList).setType(BillingClient.SkuType.INAPP)
        activity.billingClient.querySkuDetailsAsync(inappParams.build(),SkuDetailsInappResponseListener)

        val subsSkuList = listOf<String>("platinum_user")
        val subsParams = SkuDetailsParams.newBuilder().setSkusList(subsSkuList).setType(BillingClient.SkuType.SUBS)
        val subsResponseListener = SkuDetailsSubsResponseListener(this)
        activity.billingClient.querySkuDetailsAsync(subsParams.build(),subsResponseListener)

        // queryPurchases returns synchronously, so its result can be read right away. Only the
        // first subscription purchase decides the flags.
        activity.purchasesResult = activity.billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        val purchases = activity.purchasesResult
        purchases?.purchasesList?.let {
            if (it.isNotEmpty()){
                val sub = it.first()
                //如果该订阅在自动续订中
                if (sub.isAutoRenewing){
                    // The toast appears only when the ad flag was off before, so a restore is
                    // announced once rather than on every connection.
                    if (!prefs.isDeleteAd){
                        Toast.makeText(activity.applicationContext,"現在プラチナユーザーです。機能が復元されました",Toast.LENGTH_LONG).show()
                    }
                    prefs.isDeleteAd = true
                    prefs.isAddCategory = true
                    prefs.isAutoCreatePass = true
                    prefs.isAutoLogin = true
                }else{
                    prefs.isDeleteAd = false
                }
            }
        }
    }

    override fun onBillingServiceDisconnected() {
    }
}
