/*
 * Sells in-app items: it lists the products in a RecyclerView, opens a detail screen for the
 * chosen one, and after that screen returns it starts either the view model's platinum purchase or
 * a Play Billing flow for the stored SkuDetails. Purchase results come back through
 * onPurchasesUpdated. It consumes every owned, purchased item and turns features on by setting
 * flags on prefs through releaseOrderItem. BillingProduct.selectedProductPosition and
 * selectedProductId must be set before the detail screen opens, because onActivityResult reads
 * them. billingClient and the view model are created in onCreate and must exist before any billing
 * call.
 */
package jp.privara.lab.passmanager.Activity

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener

import java.util.ArrayList

import jp.privara.lab.passmanager.Adapter.InApppurchaseActivityInterface
import jp.privara.lab.passmanager.Adapter.InApppurchaseAdapter
import jp.privara.lab.passmanager.Fragment.Inappurchase.BillingItem
import jp.privara.lab.passmanager.Fragment.Inappurchase.BillingStatus
import jp.privara.lab.passmanager.Fragment.Inappurchase.InAppPurchaseViewModel
import jp.privara.lab.passmanager.Fragment.Inappurchase.InapppurchaseFragment
import jp.privara.lab.passmanager.MainActivity
import jp.privara.lab.passmanager.Model.Inapppurchase
import jp.privara.lab.passmanager.prefs
import jp.privara.lab.passmanager.R
import jp.privara.lab.passmanager.RequestCode
import jp.privara.lab.passmanager.ResultCode

import org.jetbrains.anko.startActivityForResult

class InapppurchaseActivity : AppCompatActivity(), PurchasesUpdatedListener, SkuDetailsResponseListener,
    InApppurchaseActivityInterface {

    /**
     * Built in onCreate with this activity as its purchases listener, so every purchase result
     * from launchBillingFlow arrives in onPurchasesUpdated. Being lateinit, any use before
     * onCreate throws.
     */
    private lateinit var billingClient: BillingClient

    private lateinit var inAppPurchaseViewModel: InAppPurchaseViewModel

    /**
     * Passed to releaseOrderItem when a purchase fails as already owned. A value that matches no
     * SKU case, such as the initial empty string, unlocks nothing.
     */
    var orderItem = ""

    val inappList: MutableList<Inapppurchase> = ArrayList()

    /**
     * Only purchases in the PURCHASED state are consumed; pending ones return here untouched.
     * Consuming by token lets the same item be bought again. The feature is granted only inside
     * the consume callback, so a failed consume unlocks nothing here.
     */
    private fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return
        val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        billingClient.consumeAsync(consumeParams, object : ConsumeResponseListener {
            override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    releaseOrderItem(purchase.sku)
                    Toast.makeText(applicationContext, "" + purchase.orderId + " 機能追加完了", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    // 消費し終わったアイテムを各アプリに実装する処理
    // オーダーした商品のSKU名を受ける
    private fun releaseOrderItem(itemName: String): String {
        // Maps a SKU name to the prefs flags it unlocks and returns a label. For example,
        // "add_category" sets isAddCategory and returns its label, while any unknown name changes
        // nothing and returns an empty string. Callers in this class ignore the returned label.
        when (itemName) {
            "add_make_pass" -> {
                prefs.isAutoCreatePass = true
                Toast.makeText(applicationContext, "自動パスワード作成機能が使えるようになりました", Toast.LENGTH_SHORT).show()
                return "自動パスワード作成制限解除"
            }

            "auto_login" -> {
                prefs.isAutoLogin = true
                Toast.makeText(applicationContext, "オートログイン機能が使えるようになります", Toast.LENGTH_SHORT).show()
                return "自動ログイン機能制限解除"
            }

            "add_photo" -> {
                Toast.makeText(applicationContext, "写真追加機能が自由に使えます", Toast.LENGTH_SHORT).show()
                return "写真機能制限解除"
            }

            "add_category" -> {
                prefs.isAddCategory = true
                Toast.makeText(applicationContext, "カテゴリーが自由に追加できるようになります", Toast.LENGTH_SHORT).show()
                return "カテゴリー制限解除"
            }

            "premium_user" -> {
                // The premium SKU sets all four flags at once and, unlike the other cases, shows
                // no toast.
                prefs.isAddCategory = true
                prefs.isAutoCreatePass = true
                prefs.isAutoLogin = true
                prefs.isDeleteAd = true
                return "プレミアムユーザー"
            }

            else -> {
                return ""
            }

        }
    }

    /**
     * Up navigation enabled here is handled by onSupportNavigateUp, which finishes the activity.
     */
    private fun setToolBar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        //ActionBar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    private fun setUpRecyclerView() {
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter shows InapppurchaseFragment.skuDetails, and the positions it reports back
        // through toBillingDetail and toBillingFlow are used as indexes into that same list.
        val adapter = InApppurchaseAdapter(this, InapppurchaseFragment.skuDetails)
        recyclerView.adapter = adapter
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

    }

    /**
     * If the client is already connected, the action runs at once. Otherwise it runs only after
     * setup reports OK. On any other setup result the action is dropped with no retry or message.
     */
    private fun startServiceConnection(executeOnSuccess: Runnable?) {
        if (billingClient.isReady) {
            executeOnSuccess?.run()
            return
        }

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    executeOnSuccess?.run()
                }
            }
            override fun onBillingServiceDisconnected() {}
        })
    }

    /**
     * Opens the Play purchase screen for one product; its outcome is delivered to
     * onPurchasesUpdated, not returned here.
     */
    fun billingFlow(skuDetails: SkuDetails) {
        startServiceConnection(Runnable {
            val flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()
            billingClient.launchBillingFlow(this@InapppurchaseActivity, flowParams)
        })

    }

    /**
     * Only resultCode is checked, not requestCode. The platinum position goes through the view
     * model, and every other position launches billingFlow with the SkuDetails that
     * toBillingDetail stored earlier.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            ResultCode.SELECTED_BILLING -> {
                if (BillingProduct.selectedProductPosition == MainActivity.BillingType.PLATINUM.value)
                    inAppPurchaseViewModel.purchase(this, BillingItem.PlatinumUser)
                else billingFlow(BillingProduct.selectedProductId)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inapppurchase)
        setSupportActionBar(findViewById(R.id.toolbar))

        // The view model must exist before the observer below is attached.
        inAppPurchaseViewModel = ViewModelProviders.of(this).get(InAppPurchaseViewModel::class.java)

        // Pending purchases are enabled, which is why handlePurchase must filter on PURCHASED.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build()

        // Each view-model status shows a centred long toast; statuses not listed are ignored.
        inAppPurchaseViewModel.billingStatus.observe(this, Observer { billingResult ->
            when (billingResult) {
                is BillingStatus.PurchaseSucsess -> {
                    Toast.makeText(this, "課金された機能が正常に承認されました", Toast.LENGTH_LONG).apply {
                        setGravity(Gravity.CENTER, 0, 0)
                    }.show()
                }
                is BillingStatus.ServiceDisConnected -> {
                    Toast.makeText(this, "課金に失敗しました。アプリを再起動して再度お試しください", Toast.LENGTH_LONG).apply {
                        setGravity(Gravity.CENTER, 0, 0)
                    }.show()
                }
                is BillingStatus.Consume -> {
                    Toast.makeText(this, "課金処理が完了しました。ホームに戻り機能が使えるかお試しください", Toast.LENGTH_LONG).apply {
                        setGravity(Gravity.CENTER, 0, 0)
                    }.show()
                }
                else -> {}
            }
        })

        // Connects early with no follow-up action, so a later billingFlow usually finds the client
        // ready.
        startServiceConnection(null)

        setUpRecyclerView()
        setToolBar()

        // setSelectedProductId runs first so that, when the detail screen returns,
        // onActivityResult routes to the platinum purchase.
        findViewById<Button>(R.id.activityPlatinumUserToDetailButton).setOnClickListener {
            setSelectedProductId()
            startActivityForResult<BillingDetailActivity>(RequestCode.TO_BILLING, "selectedUrl" to "https://billing.example/passmanager/app/passmanager/billing_detail_platinum.html")
        }
    }

    /**
     * USER_CANCELED and unlisted codes do nothing. FEATURE_NOT_SUPPORTED and ITEM_ALREADY_OWNED
     * show a toast, and only OK changes purchases.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {

        when (billingResult.responseCode) {

            BillingClient.BillingResponseCode.USER_CANCELED -> {
                // Handle an error caused by a user cancelling the purchase flow.
                println("f3")
            }

            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                Toast.makeText(applicationContext, "要求された機能は、現在の端末のPlayストアでサポートされていません。", Toast.LENGTH_SHORT).show()
            }

            // 所有している購入を消費し、自動更新中ならプラチナの機能を復元する
            BillingClient.BillingResponseCode.OK -> {
                // The purchases parameter is not used. Instead, owned INAPP purchases are queried
                // from the client and each is passed to handlePurchase for consumption.
                var queryPurchaseResult =
                    billingClient.queryPurchases(BillingClient.SkuType.INAPP)
                queryPurchaseResult.purchasesList?.forEach { purchase ->
                    handlePurchase(purchase)
                }

                // Only the first owned purchase is checked. If it is auto-renewing and purchased,
                // all four feature flags are restored. The toast appears only while isDeleteAd is
                // not yet true, so it shows once rather than on every update.
                queryPurchaseResult.purchasesList?.run {
                    if (isNotEmpty()) {
                        first().run {
                            if (isAutoRenewing && purchaseState == Purchase.PurchaseState.PURCHASED) {
                                if(prefs?.isDeleteAd != true)Toast.makeText(this@InapppurchaseActivity, "現在プラチナユーザーです。機能が復元されました", Toast.LENGTH_LONG).show()
                                prefs?.isDeleteAd = true
                                prefs?.isAddCategory = true
                                prefs?.isAutoCreatePass = true
                                prefs?.isAutoLogin = true
                            }
                        }
                    }
                }
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Toast.makeText(applicationContext, "商品が既に所有されているため購入できません", Toast.LENGTH_SHORT).show()
                // The item stored in orderItem is granted again, since the store says it is
                // already owned.
                releaseOrderItem(orderItem)
            }

            else -> {
            }
        }

    }

    // SkuDetailsParams でデータを取得したさい成功した場合リスナー
    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?) {
        // Results are only printed; nothing is stored.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
            skuDetailsList.forEach {
                println(it)
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The activity is finished before the default up handling runs.
        finish()
        return super.onSupportNavigateUp()
    }

    /**
     * Starts the view model's billing connection ahead of time and marks the platinum position for
     * onActivityResult.
     */
    fun setSelectedProductId() {
        inAppPurchaseViewModel.startConnection()
        BillingProduct.selectedProductPosition = MainActivity.BillingType.PLATINUM.value
    }

    /**
     * A null position does nothing. The position is compared with BillingType values to pick a
     * detail page, then saved with skuDetails[position] for onActivityResult. For example, the
     * CATEGORY value opens the category page and stores that item's SkuDetails. A position
     * matching no type opens nothing but is still saved.
     */
    override fun toBillingDetail(position: Int?) {
        if (position != null) {
            when {
                position == MainActivity.BillingType.CATEGORY.value -> {
                    startActivityForResult<BillingDetailActivity>(RequestCode.TO_BILLING, "selectedUrl" to "https://billing.example/passmanager/app/passmanager/billing_detail_category.html")
                }
                position == MainActivity.BillingType.MAKE_PASS.value -> {
                    startActivityForResult<BillingDetailActivity>(RequestCode.TO_BILLING, "selectedUrl" to "https://billing.example/passmanager/app/passmanager/billing_detail_make_pass.html")
                }
                position == MainActivity.BillingType.PHOTO.value -> {
                    startActivityForResult<BillingDetailActivity>(RequestCode.TO_BILLING, "selectedUrl" to "https://billing.example/passmanager/app/passmanager/billing_detail_photo.html")
                }
                position == MainActivity.BillingType.AUTO_LOGIN.value -> {
                    startActivityForResult<BillingDetailActivity>(RequestCode.TO_BILLING, "selectedUrl" to "https://billing.example/passmanager/app/passmanager/billing_detail_auto_pass.html")
                }
                position == MainActivity.BillingType.PREMIUM.value -> {
                    startActivityForResult<BillingDetailActivity>(RequestCode.TO_BILLING, "selectedUrl" to "https://billing.example/passmanager/app/passmanager/billing_detail_premium.html")
                }
            }

            BillingProduct.selectedProductPosition = position
            BillingProduct.selectedProductId = InapppurchaseFragment.skuDetails[position]
        }
    }

    /**
     * Skips the detail screen and starts the purchase flow directly for the item at this position.
     */
    override fun toBillingFlow(position: Int?) {
        billingFlow(InapppurchaseFragment.skuDetails.let { it[position!!] })
    }
}
