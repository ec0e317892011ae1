/*
 * A closed set of states that the purchase view model posts to observers; objects mark plain
 * steps, and data classes carry the returned purchases or a failing response code.
 */
package jp.privara.lab.passmanager.Fragment.Inappurchase

import com.android.billingclient.api.Purchase

sealed class BillingStatus {
    object None : BillingStatus()
    object SetupSuccess : BillingStatus()
    object BillingFlow : BillingStatus()
    object Consume : BillingStatus()
    data class PurchaseSucsess(val purchase: MutableList<Purchase>? = null) : BillingStatus()
    object ServiceDisConnected : BillingStatus()
    data class Error(val responseCode: Int) : BillingStatus()
}
