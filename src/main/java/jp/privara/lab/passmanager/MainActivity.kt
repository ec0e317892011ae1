/*
 * Runs the app's main screen: a bottom navigation bar swaps TopFragment, InfomationFragment,
 * InapppurchaseFragment and AppSettingFragment into one container, and those fragments call back
 * through the implemented interfaces to open activities, show dialogs or start purchases. A single
 * Realm instance is shared by the search box, the CSV import and the delete dialog. After each
 * change, and after any activity result, setCategoryTitle reloads the list shown in TopFragment.
 * Purchases go through a BillingClient built in onCreate; startServiceConnection must be ready
 * before a billing flow launches, and purchase results end in releaseOrderItem, which turns a sku
 * into preference flags. CSV import first deletes every stored entry, then rebuilds the entries
 * row by row from the chosen file.
 */
package jp.privara.lab.passmanager

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProviders

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.android.material.bottomnavigation.BottomNavigationView

import io.realm.Realm
import io.realm.RealmResults

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Date

import jp.privara.lab.passmanager.API.ServiceListItem
import jp.privara.lab.passmanager.Activity.BillingDetailActivity
import jp.privara.lab.passmanager.Activity.BillingProduct
import jp.privara.lab.passmanager.Activity.EditPassCodeActivity
import jp.privara.lab.passmanager.Activity.EditPassItemActivity
import jp.privara.lab.passmanager.Activity.InapppurchaseActivity
import jp.privara.lab.passmanager.Activity.InformationDetailActivity
import jp.privara.lab.passmanager.Activity.WebViewActivity
import jp.privara.lab.passmanager.Adapter.AppSettingActivityInterface
import jp.privara.lab.passmanager.Adapter.InApppurchaseActivityInterface
import jp.privara.lab.passmanager.Extensions.readCsvLine
import jp.privara.lab.passmanager.Extensions.splitCsv
import jp.privara.lab.passmanager.Extensions.toDate
import jp.privara.lab.passmanager.Fragment.AppSettingFragment
import jp.privara.lab.passmanager.Fragment.showCameraWithPermissionCheck
import jp.privara.lab.passmanager.Fragment.Inappurchase.BillingItem
import jp.privara.lab.passmanager.Fragment.Inappurchase.InAppPurchaseViewModel
import jp.privara.lab.passmanager.Fragment.Inappurchase.InapppurchaseFragment
import jp.privara.lab.passmanager.Fragment.InfomationFragment
import jp.privara.lab.passmanager.Fragment.TopFragment
import jp.privara.lab.passmanager.Model.PsItem
import jp.privara.lab.passmanager.Model.PsItemList
import jp.privara.lab.passmanager.Provider.InapppurchaseLimitProvider
import jp.privara.lab.passmanager.Provider.InapppurchaseLimitStatus
import jp.privara.lab.passmanager.Provider.InapppurchaseLimitType
import jp.privara.lab.passmanager.Provider.RealmProvider

/**
 * Implements the callbacks used by the hosted fragments and by the Play Billing library; a
 * fragment in the container is reached only through the find helpers below, which return null when
 * a different fragment is on screen.
 */
class MainActivity : AppCompatActivity(),
    MainActivityInterface, AppSettingActivityInterface, PurchasesUpdatedListener, SkuDetailsResponseListener,
    InApppurchaseActivityInterface {

    /**
     * Assigned in onCreate; the platinum purchase and setSelectedProductId go through this view
     * model rather than through billingClient.
     */
    private lateinit var inAppPurchaseViewModel: InAppPurchaseViewModel
    /**
     * Built in onCreate with this activity as the purchase listener, so onPurchasesUpdated
     * receives purchase results; pending purchases are enabled on the builder.
     */
    lateinit var billingClient: BillingClient

    var skuDetails: SkuDetails? = null
    /**
     * Read by onPurchasesUpdated and restoreButtonAction to detect an auto-renewing purchase;
     * while it is null, those checks are skipped.
     */
    var purchasesResult: Purchase.PurchasesResult? = null

    /**
     * Holds the latest list query, either a search result or the full list from RealmProvider, so
     * the object passed to TopFragment is the same one used for the empty-view check.
     */
    private lateinit var results: RealmResults<PsItemList>

    /**
     * Each value is the list position used by toBillingDetail and checked in onActivityResult;
     * PLATINUM (5) is the only one routed to the view model instead of billingFlow.
     */
    enum class BillingType(val value: Int) {
        CATEGORY(0),
        MAKE_PASS(1),
        PHOTO(2),
        AUTO_LOGIN(3),
        PREMIUM(4),
        PLATINUM(5),
    }


    /**
     * Looks at whatever fragment currently fills navHostFragment; callers get null, and do
     * nothing, when another tab is showing.
     */
    private fun findAppSettingFragment(): AppSettingFragment? {
        val fragment = supportFragmentManager.findFragmentById(R.id.navHostFragment)
        return if (fragment != null && fragment is AppSettingFragment) {
            fragment
        } else {
            null
        }
    }

    /**
     * Same lookup as above, for the purchase tab.
     */
    private fun findInapppurchaseFragment(): InapppurchaseFragment? {
        val fragment = supportFragmentManager.findFragmentById(R.id.navHostFragment)
        return if (fragment != null && fragment is InapppurchaseFragment) {
            fragment
        } else {
            null
        }
    }

    /**
     * Same lookup, for the list tab that search and setCategoryTitle update.
     */
    private fun findTopFragment(): TopFragment? {
        val fragment = supportFragmentManager.findFragmentById(R.id.navHostFragment)
        return if (fragment != null && fragment is TopFragment) {
            fragment
        } else {
            null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProviders.of(this) scopes the view model to this activity, so it outlives
        // configuration changes.
        inAppPurchaseViewModel = ViewModelProviders.of(this).get(InAppPurchaseViewModel::class.java)
        billingClient = BillingClient.newBuilder(application)
            .enablePendingPurchases()
            .setListener(this).build()

        // A null action only opens the billing connection; nothing runs after it connects.
        startServiceConnection(null)



        setContentView(R.layout.activity_main)

        val navView: BottomNavigationView = findViewById(R.id.navigationBottom)

        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        // Assigning the id fires mOnNavigationItemSelectedListener, which puts TopFragment into
        // the container and sets the title on first launch.
        navView.selectedItemId = R.id.fragment_top

        // Pan instead of resize when the keyboard opens, so the layout keeps its size while typing
        // in the search box.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    }

    /**
     * Only completed purchases are consumed; a pending one returns here. Consuming makes the
     * in-app product buyable again, and features unlock only after Play answers the consume with
     * OK, so a failed consume changes no flags.
     */
    private fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            return
        }
        // Purchase retrieved from BillingClient#queryPurchases or your PurchasesUpdatedListener.
        // Generate a consume params object and pass in the purchase token retrieved from the purchase to be consume:
        val consumeParams =
            ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build();

        billingClient.consumeAsync(consumeParams) { billingResult, purchaseToken ->
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                releaseOrderItem(purchase.sku)
                Toast.makeText(this.applicationContext,
                    "${purchase.sku} 機能追加完了",
                    Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * Maps a sku to the preference flags it unlocks and returns a label for toasts. Example:
     * "add_category" sets only isAddCategory and returns its label; "premium_user" sets four flags
     * without a toast; "add_photo" shows a toast but sets no flag; any other sku falls through and
     * returns "" with nothing changed.
     */
    private fun releaseOrderItem(itemName: String): String {
        print(itemName)

        when(itemName) {
            "premium_user" -> {
                prefs.isAddCategory = true
                prefs.isAutoCreatePass = true
                prefs.isAutoLogin = true
                prefs.isDeleteAd = true
                return "プレミアムユーザー"
            }
            "add_category" -> {
                prefs.isAddCategory = true
                Toast.makeText(this.applicationContext,
                    "カテゴリーが自由に追加できるようになります",
                    Toast.LENGTH_SHORT)
                    .show()
                return "カテゴリー制限解除"
            }
            "add_make_pass" -> {
                prefs.isAutoCreatePass = true
                Toast.makeText(this.applicationContext,
                    "自動パスワード作成機能が使えるようになりました",
                    Toast.LENGTH_SHORT)
                    .show()
                return "自動パスワード作成制限解除"
            }
            "auto_login" -> {
                prefs.isAutoLogin = true
                Toast.makeText(this.applicationContext,
                    "オートログイン機能が使えるようになります",
                    Toast.LENGTH_SHORT)
                    .show()
                return "自動ログイン機能制限解除"
            }
            "add_photo" -> {
                Toast.makeText(this.applicationContext, "写真追加機能が自由に使えます", Toast.LENGTH_SHORT).show()
                return "写真機能制限解除"
            }
        }
        return ""
    }

    /**
     * Opened when the activity object is constructed, before onCreate, and used on the main thread
     * by search, import and delete.
     */
    var realm: Realm = Realm.getDefaultInstance()

    /**
     * The two request codes keep the CSV pickers apart in onActivityResult, since the two exports
     * use different column layouts.
     */
    private val REQUEST_OPEN_FILE: Int = 1001
    private val REQUEST_OPEN_FILE_IOS: Int = 1002
    private val category: Int = 1
    /**
     * Request code matched in onActivityResult to show the toast after a pass item is saved.
     */
    private val inputPassItem: Int = 2
    /**
     * Number of free auto-login uses; the trial dialog shows this minus prefs.useAutoLoginCount.
     */
    private val freeAutoLoginCount: Int = 15


    /**
     * Sku that the ITEM_ALREADY_OWNED branch of onPurchasesUpdated passes to releaseOrderItem; at
     * its empty default no flag changes.
     */
    var orderItem: String = ""

    /**
     * Dispatches a settings row by position: 2 opens the pass code editor, 3 asks
     * AppSettingFragment for the camera only if that fragment is showing, 4 starts CSV import, and
     * 5 to 7 open fixed pages in WebViewActivity. Null and other positions do nothing.
     */
    override fun toActivity(position: Int?) {
        if (position == 2) {
            val intent = Intent(this, EditPassCodeActivity::class.java)
            startActivity(intent)
        }
        if (position == 3) {
            prefs.isAutoLogin
            val fragment = findAppSettingFragment()
            fragment?.also {
                it.showCameraWithPermissionCheck()
            }
        }
        if (position == 4) {
            var isAutoLogin = prefs.isAutoLogin
            // The dialog warns that import replaces all current data; the button pressed picks the
            // file picker, and with it the column layout that onActivityResult will apply.
            MaterialDialog(this).show {
                title(text = "この操作を実行すると今のデータをすべて削除してCSVへ移行します")
                message(text = "CSVを本当に読み込みますか？")
                positiveButton(text = "Androidのデータを読み取る") {
                    // Android export: the document picker is filtered to the
                    // comma-separated-values MIME type, and its result arrives with
                    // REQUEST_OPEN_FILE.
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    intent.setType("text/comma-separated-values")
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    startActivityForResult(Intent.createChooser(intent, "Open a file"), REQUEST_OPEN_FILE)
                }
                negativeButton(text = "IOSのデータを読み取る") {
                    // iOS export: GET_CONTENT is filtered to text/csv, and its result arrives with
                    // REQUEST_OPEN_FILE_IOS.
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)

                    intent.setType("text/csv");

                    startActivityForResult(Intent.createChooser(intent, "Open CSV"), REQUEST_OPEN_FILE_IOS)

                }
            }
        }
        if (position == 5) {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("selectedUrl", "https://blog.example/passmanager/n/n35333f0abf6e")
            startActivity(intent)
        }
        if (position == 6) {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("selectedUrl", "https://blog.example/passmanager/n/n4649c2caf305")
            startActivity(intent)
        }
        if (position == 7) {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("selectedUrl", "https://pages.example/passmanager/app/passmanager/privacy.html")
            startActivity(intent)
        }
    }

    /**
     * setCategoryTitle runs first for every request code, so returning from any started activity,
     * including the edit screens, reloads the list before the specific handling below.
     */
    override public fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        setCategoryTitle()

        // A product confirmed on BillingDetailActivity comes back as SELECTED_BILLING; the
        // platinum position goes to the view model, and every other position launches billingFlow
        // with the SkuDetails stored by toBillingDetail.
        if (requestCode == RequestCode.TO_BILLING) {
            if (ResultCode.SELECTED_BILLING == resultCode) {
                if (BillingProduct.selectedProductPosition == BillingType.PLATINUM.value) {
                    inAppPurchaseViewModel.purchase(this, BillingItem.PlatinumUser)
                } else {
                    billingFlow(BillingProduct.selectedProductId)
                }
            }
        } else if (requestCode == inputPassItem) {
            if (ResultCode.UPDATE_PASS_ITEM == resultCode) {
                Toast.makeText(
                    this,
                    "パスワード登録完了しました！",
                    Toast.LENGTH_LONG
                ).show()
            }
        } else if (requestCode == REQUEST_OPEN_FILE && Activity.RESULT_OK == resultCode) {

            // The picked document is opened through the content resolver from the Uri string in
            // the result intent.
            val `is` = contentResolver.openInputStream(Uri.parse(data?.getDataString()))
            val isr = InputStreamReader(`is`)
            val reader = BufferedReader(isr)
            var line: String? = ""

            // All existing entries are deleted in their own transaction before any row is read, so
            // a header-only file leaves the store empty.
            var deleteItems = realm.where(PsItemList::class.java).findAll()
            realm.executeTransaction {
                deleteItems.deleteAllFromRealm()
            }

            // i counts records, so i == 0 is the header; the range is only a ceiling, and the loop
            // ends when readCsvLine returns null at end of file.
            maxLoop@ for (i in 0..Int.MAX_VALUE) {
                line = reader.readCsvLine()
                if (line == null) {
                    break@maxLoop
                }
                // The first line is the header row
                if (i != 0) {
                    val items = line.splitCsv()
                    var psItemList = PsItemList()
                    var psItem = PsItem()

                    // Columns are matched by index: 0 id, 1 name, 2 category, 4 password, 5
                    // account, 6 url, 7 memo, 8 to 10 dates. Column 3's value is not read, and the
                    // item takes the id from column 0. A short row leaves later fields at their
                    // defaults; extra columns are ignored.
                    for ((row, value) in items.withIndex()) {
                        if (row == 0) {
                            psItemList.id = value
                        }
                        if (row == 1) {
                            psItemList.name = value
                        }
                        if (row == 2) {
                            psItemList.categoryLarge = value
                        }
                        if (row == 3) {
                            psItem.id = psItemList.id
                        }
                        if (row == 4) {
                            psItem.password = value
                        }
                        if (row == 5) {
                            psItem.account = value
                        }
                        if (row == 6) {
                            psItem.url = value
                        }
                        if (row == 7) {
                            psItem.memo = value
                        }
                        if (row == 8) {
                            // A date that toDate cannot parse becomes the current time, so a blank
                            // date cell still yields a value.
                            psItem.createdAt = value.toDate() ?: Date()
                        }
                        if (row == 9) {
                            psItem.lastModify = value.toDate() ?: Date()
                        }
                        if (row == 10) {
                            psItem.lastActionDate = value.toDate() ?: Date()
                        }
                    }

                    // Icon lookup: an id containing "__" is cut at its first underscore before
                    // searching ServiceListItem. Example: "foo__2" looks up "foo", while "foo_2"
                    // has no double underscore and is looked up whole. With no match, the icon is
                    // set to an empty string.
                    if (psItemList.id.contains("__")) {
                        var id = psItemList.id.substringBefore("_")
                        var infoImage = realm.where(ServiceListItem::class.java).equalTo("id", id).findAll()
                        if (infoImage.isEmpty()) {
                            psItem.imageIcon = ""
                        } else {
                            val first = infoImage.first()
                            psItem.imageIcon = first?.image_url
                        }
                    } else {
                        var infoImage = realm.where(ServiceListItem::class.java).equalTo("id", psItemList.id).findAll()
                        if (infoImage.isEmpty()) {
                            psItem.imageIcon = ""
                        } else {
                            val first = infoImage.first()
                            psItem.imageIcon = first?.image_url
                        }
                    }

                    // Each row is committed in its own transaction, so rows saved before a failing
                    // row stay stored.
                    realm.executeTransaction(CreatePassItemListTransaction(psItemList, psItem))

                }
            }
            // Closing the BufferedReader also closes the wrapped reader and the stream from the
            // content resolver.
            reader.close()

            Toast.makeText(
                applicationContext,
                "CSVファイルの読み込みが完了しました！(カテゴリーを「すべて」にして確認ください)",
                Toast.LENGTH_LONG
            ).show()
        } else if (requestCode == REQUEST_OPEN_FILE_IOS) {
            // Unlike the Android branch, the result code is checked inside this branch, so a
            // cancelled iOS pick still lands here but does nothing.
            if (Activity.RESULT_OK == resultCode) {

                val `is` = contentResolver.openInputStream(Uri.parse(data?.getDataString()))
                val isr = InputStreamReader(`is`)
                val reader = BufferedReader(isr)
                var line: String? = ""

                // As in the Android import, every entry is wiped before the first row is read.
                var deleteItems = realm.where(PsItemList::class.java).findAll()
                realm.executeTransaction {
                    deleteItems.deleteAllFromRealm()
                }

                maxLoop@ for (i in 0..Int.MAX_VALUE) {
                    line = reader.readCsvLine()
                    if (line == null) {
                        break@maxLoop
                    }
                    // The first line is the header row; the iOS export uses its own column order
                    if (i != 0) {
                        val items = line.splitCsv()
                        var psItemList = PsItemList()
                        var psItem = PsItem()

                        // The iOS layout is 0 id, 1 name, 2 account, 3 password, 4 url, 5 memo, 6
                        // category; it has no date columns, so those fields keep PsItem's
                        // defaults.
                        for ((row, value) in items.withIndex()) {
                            if (row == 0) {
                                psItemList.id = value
                            }
                            if (row == 1) {
                                psItemList.name = value
                            }
                            if (row == 2) {
                                psItem.account = value
                            }
                            if (row == 3) {
                                psItem.password = value
                            }
                            if (row == 4) {
                                psItem.url = value
                            }
                            if (row == 5) {
                                psItem.memo = value
                            }
                            if (row == 6) {
                                psItemList.categoryLarge = value
                            }
                        }

                        // Same icon rule as the Android import: an id with "__" is looked up by
                        // its part before the first underscore.
                        if (psItemList.id.contains("__")) {
                            var id = psItemList.id.substringBefore("_")
                            var infoImage = realm.where(ServiceListItem::class.java).equalTo("id", id).findAll()
                            if (infoImage.isEmpty()) {
                                psItem.imageIcon = ""
                            } else {
                                val first = infoImage.first()
                                psItem.imageIcon = first?.image_url
                            }
                        } else {
                            var infoImage = realm.where(ServiceListItem::class.java).equalTo("id", psItemList.id).findAll()
                            if (infoImage.isEmpty()) {
                                psItem.imageIcon = ""
                            } else {
                                val first = infoImage.first()
                                psItem.imageIcon = first?.image_url
                            }
                        }

                        // Unlike the Android import, a row with an empty id is not saved.
                        if (psItemList.id.isNotEmpty()) {
                            realm.executeTransaction(CreatePassItemListTransaction(psItemList, psItem))
                        }

                    }
                }
                reader.close()
                Toast.makeText(
                    applicationContext,
                    "CSVファイルの読み込みが完了しました！(カテゴリーを「すべて」にして確認ください)",
                    Toast.LENGTH_LONG
                ).show()

            }
        }
    }

    /**
     * Hides the search item before every switch and shows it again only for the top tab, so search
     * is offered only where TopFragment can receive results. Each selection builds a new fragment;
     * returning true marks the item selected, and an unknown id returns false.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        menuToggleVisible?.isVisible = false
        when (item.itemId) {
            R.id.fragment_top -> {
                supportActionBar?.title = "パスマネ"
                menuToggleVisible?.isVisible = true

                supportFragmentManager.beginTransaction()
                    .replace(R.id.navHostFragment, TopFragment()).commit()

                return@OnNavigationItemSelectedListener true


            }
            R.id.fragment_infomation -> {
                supportActionBar?.title = "お知らせ"

                supportFragmentManager.beginTransaction()
                    .replace(R.id.navHostFragment, InfomationFragment()).commit()

                return@OnNavigationItemSelectedListener true
            }
            R.id.fragment_inapppurchase -> {
                supportActionBar?.title = "追加機能"

                supportFragmentManager.beginTransaction()
                    .replace(R.id.navHostFragment, InapppurchaseFragment()).commit()

                return@OnNavigationItemSelectedListener true
            }
            R.id.fragment_appSetting -> {
                supportActionBar?.title = "アプリの設定"

                supportFragmentManager.beginTransaction()
                    .replace(R.id.navHostFragment, AppSettingFragment()).commit()
                return@OnNavigationItemSelectedListener true
            }
        }
        false
    }


    /**
     * Last text typed in the search box, updated on every change.
     */
    var searchViewInputText: String = ""

    /**
     * Search menu item, captured in onPrepareOptionsMenu; it stays null until the menu is
     * prepared, hence the safe calls in the navigation listener.
     */
    private var menuToggleVisible: MenuItem? = null


    /**
     * The search view starts expanded and focusable instead of showing as an icon.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        val searchMenu = menu.findItem(R.id.actionSearch)

        (searchMenu.actionView)?.also { actionView ->
            (actionView as SearchView).also { searchView ->
                searchView.setIconifiedByDefault(false)
                searchView.isIconified = false
                searchView.queryHint = "パスワードを検索"
                actionView.isFocusable = true

                searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    // Each keystroke queries entries whose name contains the text and hands them
                    // to TopFragment if it is showing; results keeps this query until
                    // setCategoryTitle reloads the full list. Returning false leaves the default
                    // handling to SearchView.
                    override fun onQueryTextChange(newText: String): Boolean {

                        /* 入力されるたびに呼ばれる */


                        searchViewInputText = newText

                        results = realm.where(PsItemList::class.java).contains("name", newText).findAll()
                        findTopFragment()?.setUpRecyclerView(results)

                        return false
                    }

                    // Submitting adds nothing, since the list already follows each change.
                    override fun onQueryTextSubmit(query: String): Boolean{

                        /* キーボードのエンターを押したら呼ばれる */

                        return false

                    }
                })
            }
        }

        return true
    }

    /**
     * Keeps the search item so the navigation listener can hide or show it.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        menuToggleVisible = menu.findItem(R.id.actionSearch)
        return true
    }

    /**
     * Every resume goes through showReviewAlert, which decides from preferences whether to ask for
     * a review.
     */
    override fun onResume() {
        super.onResume()
        showReviewAlert()
    }

    /**
     * Rebuilds the categories and the full list in TopFragment and shows emptyView when there are
     * no entries. The result of RealmProvider.getPassItemList() is unwrapped with !!, so a null
     * from it throws; when TopFragment is not showing, only results is updated.
     */
    override fun setCategoryTitle() {
        findTopFragment()?.setUpCategory()
        results = RealmProvider.getPassItemList()!!
        findTopFragment()?.setUpRecyclerView(results)

        findTopFragment()?.also {
            val emptyView = it.view?.findViewById<ConstraintLayout>(R.id.emptyView)
            emptyView?.visibility = if (results.isEmpty()) View.VISIBLE else  View.GONE
        }
    }

    /**
     * The prompt shows only when prefs.showReviewCount is above 25 and no review has been
     * recorded; reaching the dialog resets the counter to 0.
     */
    private fun showReviewAlert() {
        prefs.showReviewCount = 1

        if ((prefs.showReviewCount <= 25) || prefs.isAppReview) {
            return
        }

        prefs.showReviewCount = 0

        MaterialDialog(this).show {
            title(text = "いつもアプリを使ってくださってありがとうございます！")
            message(text = "もしよければアプリのご意見またはレビューを聞かせていただけませんか？\n\n一度ご意見・レビューを書くとこの表示は二度と出現しません。")

            var listItem: List<String> = listOf(
                "満足",
                "普通",
                "不満",
                "また今度"
            )

            // Index 0 opens this package's Play Store page and records isAppReview, so the prompt
            // stops appearing; indexes 1 and 2 lead to the opinion dialog; 3 closes with no
            // change.
            listItems(
                items = listItem,
                selection = { dialog, index, text ->
                    when (index) {
                        0 -> {
                            var intent = Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
                            )
                            startActivity(intent)

                            prefs.isAppReview = true
                        }
                        1 -> {
                            showToOpinionAlert()
                        }
                        2 -> {
                            showToOpinionAlert()
                        }
                        3 -> {

                        }
                    }
                }
            )
        }
    }


    /**
     * Passes the chosen row, the dialog and this activity to OpinionAlertSelectionListener.
     */
    private fun showToOpinionAlert() {

        MaterialDialog(this).show {
            title(text = "回答ありがとうございます")
            message(text = "今後の参考に意見をお寄せください")

            listItems(
                items = listOf(
                    "意見を送る",
                    "後で"
                ),
                selection = { dialog, index, text ->
                    OpinionAlertSelectionListener(this, this@MainActivity).invoke(dialog, index, text)
                }
            )
        }
    }


    /**
     * Opens the view model's billing connection and marks the platinum position as selected, so a
     * later SELECTED_BILLING result is routed to the view model.
     */
    fun setSelectedProductId() {
        inAppPurchaseViewModel.startConnection()

        BillingProduct.selectedProductPosition = BillingType.PLATINUM.value
    }

    /**
     * Runs the action at once when the client is connected; otherwise it starts a connection and
     * hands the action to BillingSetupListener. A null action only connects.
     */
    private fun startServiceConnection(executeOnSuccess: Runnable?) {
        if (billingClient.isReady()) {
            executeOnSuccess?.run()
        }else {
            billingClient.startConnection(BillingSetupListener(this, executeOnSuccess))
        }

    }

    /**
     * On OK the purchases argument is not used: the cached in-app purchases are queried again and
     * each is passed to handlePurchase. Response codes other than the three handled here are
     * ignored.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED  -> {
                Toast.makeText(this.applicationContext, "要求された機能は、現在の端末のPlayストアでサポートされていません。", Toast.LENGTH_SHORT).show()
            }
            BillingClient.BillingResponseCode.OK -> {

                var result = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
                result.getPurchasesList()?.forEach { purchase ->
                    handlePurchase(purchase)
                }

                // If the first purchase in purchasesResult is auto-renewing and purchased, all
                // four flags are set; the toast shows only while isDeleteAd is still false.
                purchasesResult?.purchasesList?.also {
                    if (!it.isEmpty()) {
                        var firstPurchased = it.first()
                        if (firstPurchased.isAutoRenewing && firstPurchased.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            if (!prefs.isDeleteAd) {
                                Toast.makeText(this, "現在プラチナユーザーです。機能が復元されました", Toast.LENGTH_LONG).show()
                            }
                            prefs.isDeleteAd = true
                            prefs.isAddCategory = true
                            prefs.isAutoCreatePass = true
                            prefs.isAutoLogin = true
                        }
                    }
                }

            }
            // The product is already owned, so the unlocks for orderItem are applied without a new
            // purchase.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Toast.makeText(this.applicationContext, "商品が既に所有されているため購入できません", Toast.LENGTH_SHORT).show()
                releaseOrderItem(orderItem)
            }
        }
    }

    /**
     * InapppurchaseLimitProvider decides the path: Paid opens the auto-login web view directly,
     * TestUse shows the remaining trial uses and offers both buying and trying, and Finish only
     * offers buying.
     */
    private fun toWebViewAutoLogin(selectedId: String?) {
        val status = InapppurchaseLimitProvider.useStatus(InapppurchaseLimitType.AutoLogin)

        when (status) {
            InapppurchaseLimitStatus.Paid -> {
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("selectedId", selectedId)
                startActivity(intent)
            }
            InapppurchaseLimitStatus.TestUse -> {
                MaterialDialog(this).show {
                    // Example: with prefs.useAutoLoginCount at 4, the title shows 15 - 4 = 11 uses
                    // left.
                    title(text = "この機能は課金が必要です。あと" + (freeAutoLoginCount - prefs.useAutoLoginCount) + "回追加できます")
                    message(text = "オートログイン機能制限")

                    positiveButton(text = "課金してみる") {
                        val intent = Intent(applicationContext, InapppurchaseActivity::class.java)
                        startActivity(intent)
                    }
                    negativeButton(text = "お試しで使う") {
                        val intent2 = Intent(applicationContext, WebViewActivity::class.java)
                        intent2.putExtra("selectedId", selectedId)
                        this@MainActivity.startActivity(intent2)
                    }
                }
            }
            InapppurchaseLimitStatus.Finish -> {
                MaterialDialog(this).show {
                    title(text = "この機能は課金が必要です")
                    message(text = "オートログイン機能制限")

                    positiveButton(text = "課金してみる") {
                        val intent = Intent(applicationContext, InapppurchaseActivity::class.java)
                        startActivity(intent)
                    }
                    negativeButton(text = "今はいい")
                }
            }
        }
    }

    /**
     * Loads the entry with this id and the url of its first pass item, and throws
     * NullPointerException when that lookup yields no url. An empty url shows a toast; otherwise
     * the dialog offers auto-login, which goes through the limit check, or opening the url with
     * ACTION_VIEW.
     */
    override fun toLoginWebView(selectedId: String?) {
        var psItemList = realm.where(PsItemList::class.java).equalTo("id", selectedId).findFirst()
        var psItemStr = psItemList?.passItem?.first()?.url
        if (psItemStr == null) {
            throw NullPointerException()
        }

        if (psItemStr.length != 0) {
            MaterialDialog(this).show {
                title(res = R.string.activity_top_dialog_auto_login_message)
                message(text = psItemList?.name + " にログインします")

                positiveButton(R.string.activity_top_dialog_auto_login_one_button) { dialog ->
                    toWebViewAutoLogin(selectedId)
                }
                negativeButton(R.string.activity_top_dialog_auto_login_open) { dialog ->
                    var psItemStr = psItemList?.passItem?.first()?.url
                    var uri = Uri.parse(psItemStr)
                    var intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                }
            }
        } else {
            Toast.makeText(this, "URLの登録がありません", Toast.LENGTH_LONG).show()
        }

    }

    /**
     * The positive button confirms deletion through openDeletePassword; the negative one runs
     * ShowOptionDialogAction and then reloads the list. With a null passId, neither button does
     * anything.
     */
    override fun showOption(passId: String?) {

        MaterialDialog(this).show {

            title(text = "パスワードの情報を編集します")
            message(text = "情報の編集")

            positiveButton(text = "削除する") { dialog ->
                passId?.let { openDeletePassword(it) }
            }
            negativeButton(text = "一番上に移動する") { dialog ->
                if (passId != null) {
                    ShowOptionDialogAction(this@MainActivity, passId).invoke(dialog)
                    this@MainActivity.setCategoryTitle()
                }
            }
        }
    }


    override fun toInfomationDetail(selectedId: String) {
        val intent = Intent(this, InformationDetailActivity::class.java)

        intent.putExtra("receivedId", selectedId)

        startActivity(intent)
    }

    override fun toPassDetail(selectedId: String?) {
        val intent = Intent(this, EditPassItemActivity::class.java)

        intent.putExtra("selectedId", selectedId)

        startActivity(intent)
    }

    override fun toWebView(selectedUrl: String?) {
        val intent = Intent(this, WebViewActivity::class.java)

        intent.putExtra("selectedUrl", selectedUrl)

        startActivity(intent)
    }

    /**
     * On OK, the entry with this id is deleted inside a transaction and the list is reloaded; an
     * id with no match deletes nothing.
     */
    fun openDeletePassword(id: String) {
        MaterialDialog(this).show {
            title(text = "パスワードの削除")

            message(text = "本当に削除しますか？")

            positiveButton(text = "OK") { dialog ->
                realm.executeTransaction {
                    it.where(PsItemList::class.java).equalTo("id", id).findFirst()?.deleteFromRealm()
                    setCategoryTitle()
                }
            }
            negativeButton(text = "Cancel")

        }
    }

    /**
     * The launch is wrapped in a Runnable so it runs only through startServiceConnection: at once
     * if the client is ready, otherwise handed to BillingSetupListener.
     */
    fun billingFlow(skuDetails: SkuDetails) {
        startServiceConnection(Runnable {
            val billingFlowParams =
                BillingFlowParams
                    .newBuilder()
                    .setSkuDetails(skuDetails)
                    .build()
            billingClient.launchBillingFlow(this, billingFlowParams)
        })
    }



    /**
     * Only prints the returned product details on OK; nothing is stored.
     */
    override fun onSkuDetailsResponse(
        billingResult: BillingResult,
        skuDetailsList: MutableList<SkuDetails>?
    ) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            skuDetailsList?.forEach {

                println(it)

            }
        }
    }

    /**
     * The position indexes InapppurchaseFragment.skuDetails directly; null does nothing.
     */
    override public fun toBillingFlow(position: Int?) {
        if (position != null) {
            billingFlow(InapppurchaseFragment.skuDetails[position])
        }
    }

    /**
     * Positions 0 to 4 open BillingDetailActivity with that product's page, and its answer returns
     * as RequestCode.TO_BILLING. Positions 0 to 4 match the enum values CATEGORY to PREMIUM.
     */
    override public fun toBillingDetail(position: Int?) {
        if (position != null) {
            if (position == BillingType.CATEGORY.value) {
                val intent = Intent(this, BillingDetailActivity::class.java)
                intent.putExtra("selectedUrl", "https://pages.example/passmanager/app/passmanager/billing_detail_category.html")
                startActivityForResult(intent, RequestCode.TO_BILLING);
            } else if (position == BillingType.MAKE_PASS.value) {
                val intent = Intent(this, BillingDetailActivity::class.java)
                intent.putExtra("selectedUrl", "https://pages.example/passmanager/app/passmanager/billing_detail_make_pass.html")
                startActivityForResult(intent, RequestCode.TO_BILLING);
            } else if (position == BillingType.PHOTO.value) {
                val intent = Intent(this, BillingDetailActivity::class.java)
                intent.putExtra("selectedUrl", "https://pages.example/passmanager/app/passmanager/billing_detail_photo.html")
                startActivityForResult(intent, RequestCode.TO_BILLING);
            } else if (position == BillingType.AUTO_LOGIN.value) {
                val intent = Intent(this, BillingDetailActivity::class.java)
                intent.putExtra("selectedUrl", "https://pages.example/passmanager/app/passmanager/billing_detail_auto_pass.html")
                startActivityForResult(intent, RequestCode.TO_BILLING);
            } else if (position == BillingType.PREMIUM.value) {
                val intent = Intent(this, BillingDetailActivity::class.java)
                intent.putExtra("selectedUrl", "https://pages.example/passmanager/app/passmanager/billing_detail_premium.html")
                startActivityForResult(intent, RequestCode.TO_BILLING);
            }

            // For any non-null position, the SkuDetails at that index and the position are stored
            // in BillingProduct; onActivityResult reads both to decide how to buy.
            BillingProduct.selectedProductId = InapppurchaseFragment.skuDetails[position]
            BillingProduct.selectedProductPosition = position
        }
    }

    /**
     * Reapplies unlocks from the cached in-app purchases: each purchased one runs releaseOrderItem
     * and shows a toast with its label, and pending ones are skipped.
     */
    public fun restoreButtonAction() {
        Toast.makeText(this.applicationContext, "機能を復元します", Toast.LENGTH_SHORT).show()

        var result = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        var s = result.purchasesList
        print(s)
        result.getPurchasesList()?.forEach { purchase ->
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                releaseOrderItem(purchase.sku)
                var title = releaseOrderItem(purchase.sku)
                Toast.makeText(applicationContext, "${title} 復元完了", Toast.LENGTH_SHORT).show()
            }
        }



        // Same auto-renewing check as in onPurchasesUpdated: a matching first purchase sets all
        // four flags.
        purchasesResult?.purchasesList?.also {
            if (!it.isEmpty()) {
                var firstPurchased = it.first()
                if (firstPurchased.isAutoRenewing && firstPurchased.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    if (!prefs.isDeleteAd) {
                        Toast.makeText(this, "現在プラチナユーザーです。機能が復元されました", Toast.LENGTH_LONG).show()
                    }
                    prefs.isDeleteAd = true
                    prefs.isAddCategory = true
                    prefs.isAutoCreatePass = true
                    prefs.isAutoLogin = true
                }
            }
        }
    }

}
