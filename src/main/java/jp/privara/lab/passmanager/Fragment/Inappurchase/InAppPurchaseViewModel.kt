/*
 * Runs the subscription purchase cycle against the Play Billing client and reports each step
 * through the billingStatus LiveData. As a lifecycle observer it connects on ON_CREATE, and the
 * setup and disconnect callbacks post SetupSuccess, ServiceDisConnected or Error. purchase looks
 * up the item's details, launches the billing flow and posts BillingFlow. The client then calls
 * onPurchasesUpdated, which acknowledges each unacknowledged purchased item and turns on the
 * premium preferences in PassManagerApplication.prefs. The connection is ended when the view model
 * is cleared.
 */
package jp.privara.lab.passmanager.Fragment.Inappurchase

import android.app.Activity
import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import jp.privara.lab.passmanager.PassManagerApplication

class InAppPurchaseViewModel(application: Application) : AndroidViewModel(application),
    PurchasesUpdatedListener, BillingClientStateListener, LifecycleObserver {

    /**
     * Every write uses postValue, so it works from whichever thread a billing callback runs on;
     * observers only get the read-only billingStatus.
     */
    private val _billingStatus = MutableLiveData<BillingStatus>()
    val billingStatus: LiveData<BillingStatus> = _billingStatus

    /**
     * This view model is set as the purchase listener, so every purchase result arrives in
     * onPurchasesUpdated.
     */
    private val billingCliant: BillingClient =
        BillingClient.newBuilder(application)
            .enablePendingPurchases()
            .setListener(this).build()


    /**
     * Queries details for the item's single id, and only the first returned entry reaches
     * onResponse; a non-OK code posts Error instead and onResponse is not called.
     */
    private fun getSkuDetails(billingItem: BillingItem, onResponse: (skuDetails: SkuDetails) -> Unit) {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(billingItem.skuList())
            .setType(billingItem.skutype)
            .build()
        billingCliant.querySkuDetailsAsync(params) { billingResult, list ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list!!.isNotEmpty()) {
                onResponse(list.first())
            } else {
                _billingStatus.postValue(BillingStatus.Error(billingResult.responseCode))
            }
        }
    }

    /**
     * Only PURCHASED items that are not yet acknowledged get an acknowledge call; pending or
     * already acknowledged purchases do nothing here.
     */
    private fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                billingCliant.acknowledgePurchase(
                    acknowledgePurchaseParams.build()
                ) { billingResult ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // Once the acknowledge succeeds, all four premium flags are set; if prefs
                        // is null, the safe calls skip the writes.
                        PassManagerApplication.prefs?.isDeleteAd = true
                        PassManagerApplication.prefs?.isAddCategory = true
                        PassManagerApplication.prefs?.isAutoCreatePass = true
                        PassManagerApplication.prefs?.isAutoLogin = true
                    } else {
                        _billingStatus.postValue(BillingStatus.Error(billingResult.responseCode))
                    }
                }
            }
        }
    }

    /**
     * This only posts a status; reconnecting is left to an observer calling startConnection.
     */
    override fun onBillingServiceDisconnected() {
        _billingStatus.postValue(BillingStatus.ServiceDisConnected)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            _billingStatus.postValue(BillingStatus.SetupSuccess)
        } else {
            _billingStatus.postValue(BillingStatus.Error(billingResult.responseCode))
        }
    }

    /**
     * Ends the billing connection when the view model is destroyed, so the client is not left
     * connected.
     */
    override fun onCleared() {
        super.onCleared()
        billingCliant.endConnection()
    }

    /**
     * Runs only if the view model is added as an observer of a lifecycle owner; otherwise
     * startConnection must be called directly before purchase.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        this.startConnection()
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        // Any non-OK code, such as a user cancel, posts Error with that code.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases != null) {
                for (purchase in purchases) {
                    handlePurchase(purchase)
                }
                // The flags are also set here as soon as any item is PURCHASED, without waiting
                // for the acknowledge; for example, one PENDING and one PURCHASED item still
                // unlock them.
                if (purchases.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }) {
                    PassManagerApplication.prefs?.isDeleteAd = true
                    PassManagerApplication.prefs?.isAddCategory = true
                    PassManagerApplication.prefs?.isAutoCreatePass = true
                    PassManagerApplication.prefs?.isAutoLogin = true
                }
            }
            // Posted for every OK result, even when the list is null or holds only pending
            // purchases.
            _billingStatus.postValue(BillingStatus.PurchaseSucsess(purchases))
        } else {
            _billingStatus.postValue(BillingStatus.Error(billingResult.responseCode))
        }
    }

    /**
     * Asynchronous: the flow launches only after the details query answers, and a failed query
     * posts Error with no flow launched.
     */
    fun purchase(activity: Activity, billingItem: BillingItem) {
        getSkuDetails(billingItem) {
            val flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(it)
                .build()
            billingCliant.launchBillingFlow(activity, flowParams)
            // Posted right after the launch call, whatever result it returns; the purchase outcome
            // arrives later in onPurchasesUpdated.
            _billingStatus.postValue(BillingStatus.BillingFlow)
        }
    }

    fun startConnection() {
        billingCliant.startConnection(this)
    }

}
