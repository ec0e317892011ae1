/*
 * Covers the notice tab of MainActivity, the in-app purchase lists on the main tab and in
 * InapppurchaseActivity, and the bought flags kept in prefs. Purchases pass through
 * BillingDetailActivity: a detail button starts it with a "selectedUrl" extra, its charge button
 * finishes it, and its result is handed back to the calling screen by hand. Charging there never
 * turns a flag on; only purchases registered with BillingClient.addTestPurchase do, after a
 * restore or a fresh MainActivity start.
 */
package jp.privara.lab.passmanager

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.realm.Realm
import java.util.Date
import jp.privara.lab.passmanager.Activity.BillingDetailActivity
import jp.privara.lab.passmanager.Activity.InapppurchaseActivity
import jp.privara.lab.passmanager.Activity.InformationDetailActivity
import jp.privara.lab.passmanager.Activity.SelectCategory
import jp.privara.lab.passmanager.Activity.WebViewActivity
import jp.privara.lab.passmanager.Model.NotificationList
import jp.privara.lab.passmanager.Model.PassCategories
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 12 (notices) and 13 (in-app purchase), and the bought flags only a test purchase turns on. */
class NoticePurchaseTest : AppTest() {
    /**
     * Setting selectedItemId switches the bottom navigation as a user tap would, and idling lets
     * the fragment change finish.
     */
    private fun tab(main: MainActivity, id: Int) {
        main.findViewById<BottomNavigationView>(R.id.navigationBottom).selectedItemId = id
        idle()
    }

    /** The row at [i], scrolled into view. */
    private fun row(a: Activity, i: Int): View {
        // Unlike rowsOf, this relies on the activity's own layout: the list scrolls to i so a
        // holder exists, and the !! fails when the row was never laid out.
        val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
        rv.scrollToPosition(i)
        idle()
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Add category, auto password, auto login, no ads. */
    private fun bought() = listOf(prefs.isAddCategory, prefs.isAutoCreatePass, prefs.isAutoLogin, prefs.isDeleteAd)

    /**
     * The value bought() gives when nothing is turned on.
     */
    private val none = listOf(false, false, false, false)

    /**
     * Row names in list order: each product id followed by " -".
     */
    private val products = listOf("add_category -", "add_make_pass -", "add_photo -", "auto_login -", "premium_user -")

    /** Opens the detail page a button of [a] asked for, charges there, and hands the result back. */
    private fun chargeOnDetailPage(a: Activity, url: String) {
        // nextStartedActivity consumes the intent, so each call picks up the page the last button
        // asked for.
        val request = shadowOf(a).nextStartedActivity
        assertEquals(url, request.getStringExtra("selectedUrl"))
        // The page is started with the very intent the button sent, and its WebView must load that
        // URL.
        val page = start<BillingDetailActivity>(request)
        assertEquals(url, shadowOf(page.findViewById<WebView>(R.id.billingDetailWebView)).lastLoadedUrl)
        page.findViewById<View>(R.id.chargeFforThisItemButton).performClick()
        assertTrue(page.isFinishing)
        // The page's result code and intent are delivered back to the caller as the framework
        // would, and idling lets the caller handle them.
        shadowOf(a).receiveResult(request, shadowOf(page).resultCode, shadowOf(page).resultIntent)
        idle()
    }

    @Test
    fun noticesListNewestFirstAndOpenTheirDetail() {
        prefs.isUsePassCode = false
        val main = start<MainActivity>()
        // Before any notice is stored, the empty text shows.
        tab(main, R.id.fragment_infomation)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.notificationListEmptyTextView).visibility)

        Realm.getDefaultInstance().executeTransaction {
            it.insert(NotificationList(notificationID = "n1", title = "メンテナンス", body = "明日休止します", createdAt = Date(1000)))
            it.insert(NotificationList(notificationID = "n2", title = "新機能", body = "CSVに対応しました", createdAt = Date(2000)))
        }
        // Switching to the top tab and back makes the notice list show the two inserted rows.
        tab(main, R.id.fragment_top)
        tab(main, R.id.fragment_infomation)
        assertEquals(View.GONE, main.findViewById<View>(R.id.notificationListEmptyTextView).visibility)
        // Newest first: n2, created at 2000 ms, comes before n1 at 1000 ms.
        assertEquals(listOf("新機能", "メンテナンス"), names(main))

        val first = row(main, 0) // tapped before a new notice is laid out: opens nothing
        // n0 is the oldest and would sort last, so row 0 would still show 新機能; the tap is ignored
        // all the same.
        Realm.getDefaultInstance().executeTransaction { it.insert(NotificationList(notificationID = "n0", title = "旧", createdAt = Date(0))) }
        first.performClick()
        assertNull(nextStarted())

        // Row 1 is メンテナンス. Opening it shows its title and body and sets isReadInformation.
        row(main, 1).performClick()
        val detail = start<InformationDetailActivity>(nextStarted())
        assertEquals("メンテナンス", text(detail, R.id.infomation_title_text_view))
        assertEquals("明日休止します", text(detail, R.id.infomation_body_text_view))
        assertTrue(prefs.isReadInformation)
    }

    @Test
    fun purchaseTabListsProductsAndChargesEndUnpaid() {
        prefs.isUsePassCode = false
        val main = start<MainActivity>()
        tab(main, R.id.fragment_inapppurchase)
        assertEquals(products, names(main))
        // With no subscription, the price line shows only "月額 -" and the status line stays empty.
        assertEquals("月額 -", text(main, R.id.subsPriceTextView))
        assertEquals("", text(main, R.id.subsStatusTextView))

        // Row 2 is add_photo; its detail button asks for the photo page.
        row(main, 2).findViewById<View>(R.id.toDetailButton).performClick()
        chargeOnDetailPage(main, "https://pages.example/passmanager/app/passmanager/billing_detail_photo.html")
        row(main, 0).performClick()
        idle()
        main.findViewById<View>(R.id.platinumUserToDetailButton).performClick()
        chargeOnDetailPage(main, "https://app-docs.example/passmanager/app/passmanager/billing_detail_platinum.html")
        // Both charges ran through the page, yet no flag is on.
        assertEquals(none, bought())

        // Restore shows its toast but finds nothing to turn on.
        main.findViewById<View>(R.id.inApppurchaseRestoreButton).performClick()
        assertEquals("機能を復元します", ShadowToast.getTextOfLatestToast())
        assertEquals(none, bought())
    }

    @Test
    fun purchaseActivityListsProductsAndChargesEndUnpaid() {
        prefs.isUsePassCode = false
        start<MainActivity>()
        val a = start<InapppurchaseActivity>()
        assertEquals(products, names(a))
        // The detail button in row 3 of the activity's list asks for the auto-password page.
        row(a, 3).findViewById<View>(R.id.toDetailButton).performClick()
        chargeOnDetailPage(a, "https://billing.example/passmanager/app/passmanager/billing_detail_auto_pass.html")
        row(a, 4).performClick()
        idle()
        a.findViewById<View>(R.id.activityPlatinumUserToDetailButton).performClick()
        chargeOnDetailPage(a, "https://billing.example/passmanager/app/passmanager/billing_detail_platinum.html")
        assertEquals(none, bought())
    }

    @Test
    fun onlyTestPurchasesTurnOnTheBoughtFlags() {
        prefs.isUsePassCode = false
        // Registered before MainActivity starts, yet the flags stay off until restore is pressed.
        BillingClient.addTestPurchase("add_category", BillingClient.SkuType.INAPP)
        val main = start<MainActivity>()
        assertEquals(none, bought())
        tab(main, R.id.fragment_inapppurchase)
        main.findViewById<View>(R.id.inApppurchaseRestoreButton).performClick()
        assertEquals("カテゴリー制限解除 復元完了", ShadowToast.getTextOfLatestToast())
        // Only the category flag turns on, and the restore toast names that product.
        assertEquals(listOf(true, false, false, false), bought())
        // bought: a category is added at once, past the trial count
        Realm.getDefaultInstance().executeTransaction {
            // Three more rows make six categories, past the five-row limit of the trial.
            repeat(3) { n -> it.insert(PassCategories(name = "追加$n")) }
        }
        start<SelectCategory>().findViewById<View>(R.id.fab).performClick()
        // With the flag on, the fab opens the plain add dialog at once instead of the purchase
        // prompt.
        assertEquals("カテゴリーを追加", shadowOf(latestAlert()).message)
        assertEquals("登録する", latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).text)

        // With the platinum_user subscription present, a fresh MainActivity start turns on all
        // four flags without pressing restore.
        BillingClient.addTestPurchase("platinum_user", BillingClient.SkuType.SUBS)
        val platinum = start<MainActivity>()
        assertEquals(listOf(true, true, true, true), bought())
        tab(platinum, R.id.fragment_inapppurchase)
        assertEquals("✔ 現在プラチナユーザーとして課金済みです", text(platinum, R.id.subsStatusTextView))
        // ads removed: the ad views are hidden
        assertEquals(View.GONE, start<SelectCategory>().findViewById<View>(R.id.adView).visibility)
        // WebViewActivity is started with a "selectedUrl" extra, as other screens start it, and
        // its ad view is hidden too.
        assertEquals(View.GONE, start<WebViewActivity>(Intent(app, WebViewActivity::class.java).putExtra("selectedUrl", "https://example.com/")).findViewById<View>(R.id.adView).visibility)
    }
}
