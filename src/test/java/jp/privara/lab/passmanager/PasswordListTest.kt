/*
 * Tests MainActivity's password list and its row actions against entries seeded straight into the
 * default Realm. The top-level helpers are internal so PasswordEditTest can use them: seedPass
 * writes an entry with a chosen age, categoryId and storedPass look rows up, and clickDialog
 * presses a button of the latest MaterialDialog. The tests seed entries while a screen is open,
 * tap stale rows, detach the list's fragment, and run auto login through a WebView, checking what
 * each step starts, copies or stores.
 */
package jp.privara.lab.passmanager

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.android.billingclient.api.BillingClient
import io.realm.Realm
import java.util.Date
import java.util.UUID
import jp.privara.lab.passmanager.Activity.WebViewActivity
import jp.privara.lab.passmanager.Model.PassCategories
import jp.privara.lab.passmanager.Model.PsItem
import jp.privara.lab.passmanager.Model.PsItemList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** An entry as InputPassItem.registPass stores it: a PsItemList holding one PsItem, categoryLarge = category id. */
internal fun seedPass(name: String, category: String, minutesAgo: Long, account: String = "$name@t2",
                      password: String = "pw-$name", url: String = "", imageUri1: String = ""): String {
    // One UUID serves as both the PsItemList key and its PsItem's id, and is returned so callers
    // can look the entry up.
    val id = UUID.randomUUID().toString()
    Realm.getDefaultInstance().executeTransaction {
        // createObject is given the primary key, which Realm requires for a class with one.
        val list = it.createObject(PsItemList::class.java, id)
        list.name = name
        list.categoryLarge = category
        list.passItem.add(PsItem(id = id, name = name, account = account, password = password, url = url,
            memo = "memo $name", imageIcon = "", imageUri1 = imageUri1))
        // The age in minutes is subtracted from now: minutesAgo 30 gives 30 × 60,000 = 1,800,000
        // ms earlier, so a smaller value means newer and a higher place in the list.
        list.createdAt = Date(System.currentTimeMillis() - minutesAgo * 60_000)
    }
    return id
}

/**
 * The !! fails the test when no category has that name.
 */
internal fun categoryId(name: String) =
    Realm.getDefaultInstance().where(PassCategories::class.java).equalTo("name", name).findFirst()!!.id

/**
 * Null once the entry is deleted.
 */
internal fun storedPass(id: String) = Realm.getDefaultInstance().where(PsItemList::class.java).equalTo("id", id).findFirst()

/**
 * The cast fails when the latest dialog is not a MaterialDialog, for example an AlertDialog.
 */
internal fun clickDialog(which: WhichButton) = (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(which).performClick()

class PasswordListTest : AppTest() {
    @Before
    fun noPassCode() { prefs.isUsePassCode = false }

    // The category is set before start so the list opens already filtered; the empty default sets
    // no category.
    private fun startMain(category: String = ""): MainActivity {
        prefs.nowCategoryId = category
        return start()
    }

    // The text of the first item of the clipboard's primary clip. The !! fails when nothing was
    // copied.
    private fun clip() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    // Only texts that are shown count.
    private fun dialogTexts() = texts(ShadowDialog.getLatestDialog().window!!.decorView)

    @Test
    fun listShowsTheChosenCategoryNewestFirst() {
        val shop = categoryId("ショッピング")
        val main = startMain(shop)
        val empty = main.findViewById<View>(R.id.emptyView)
        val categoryButton = main.findViewById<TextView>(R.id.editCategoryButton)
        // With no entries, the empty view shows and the button names the current category.
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals("ショッピング", categoryButton.text.toString())

        // Seeded after the screen started; the list follows the changes without a restart.
        seedPass("Old", shop, 30); seedPass("Bank", categoryId("銀行"), 20); seedPass("New", shop, 10)
        assertEquals(View.GONE, empty.visibility)
        // Only ショッピング entries, newest first: New at 10 minutes before Old at 30.
        assertEquals(listOf("New", "Old"), names(main))

        categoryButton.performClick()
        val select = nextStarted()!!
        prefs.nowCategoryId = categoryId("すべて") // what SelectCategory stores before it returns
        shadowOf(main).receiveResult(select, Activity.RESULT_OK, Intent())
        assertEquals("すべて", categoryButton.text.toString())
        assertEquals(listOf("New", "Bank", "Old"), names(main))

        // A tap on a row before a change is laid out opens nothing.
        nextStarted()
        val row = rowsOf(main)[0]
        seedPass("Newest", shop, 5)
        row.performClick()
        assertNull(nextStarted())

        // The list's view can go and come back while the fragment stays; changes meanwhile show on its return.
        val top = main.supportFragmentManager.findFragmentById(R.id.navHostFragment)!!
        // commitNow runs the detach at once, so Latest is stored while the list's view is gone.
        main.supportFragmentManager.beginTransaction().detach(top).commitNow()
        seedPass("Latest", shop, 1)
        main.supportFragmentManager.beginTransaction().attach(top).commitNow()
        assertEquals(listOf("Latest", "Newest", "New", "Bank", "Old"), names(main))
    }

    @Test
    fun rowButtonsCopyAccountAndPassword() {
        seedPass("Mail", "", 1, account = "me@t2", password = "s3cret")
        val main = startMain()
        val row = rowsOf(main).single()
        row.findViewById<View>(R.id.topAccountCopyButton).performClick(); idle()
        assertEquals("me@t2", clip())
        // The confirmation is looked for among the window's shown texts, not among toasts.
        assertTrue(texts(main.window.decorView).contains("Mailのアカウントをコピーしました"))
        row.findViewById<View>(R.id.topPasswordCopyButton).performClick(); idle()
        assertEquals("s3cret", clip())
        assertTrue(texts(main.window.decorView).contains("Mailのパスワードをコピーしました"))
    }

    @Test
    fun searchFiltersByName() {
        seedPass("Google", "", 3); seedPass("Amazon", "", 2); seedPass("Gmail", "", 1)
        val main = startMain()
        idle()
        fun find(view: View): SearchView? = view as? SearchView
            ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val search = find(main.window.decorView)!!
        search.setQuery("Go", false)
        // "Go" keeps Google but drops Gmail, which does not contain those letters.
        assertEquals(listOf("Google"), names(main))
        search.setQuery("", false)
        // Compared as a set, so the order is not checked after the query is cleared.
        assertEquals(setOf("Google", "Amazon", "Gmail"), names(main).toSet())
    }

    @Test
    fun rowOptionsMoveToTopAndDelete() {
        seedPass("Old", "", 20); val newId = seedPass("New", "", 10)
        val main = startMain()
        // New, at 10 minutes, is row 0, so row 1 is Old.
        rowsOf(main)[1].findViewById<View>(R.id.optionButton).performClick()
        clickDialog(WhichButton.NEGATIVE) // 一番上に移動する
        assertEquals(listOf("Old", "New"), names(main))

        // After the move, row 1 holds New.
        rowsOf(main)[1].findViewById<View>(R.id.optionButton).performClick()
        clickDialog(WhichButton.POSITIVE) // 削除する
        assertTrue(storedPass(newId) != null) // only asked so far
        clickDialog(WhichButton.POSITIVE) // OK
        assertNull(storedPass(newId))
        assertEquals(listOf("Old"), names(main))
    }

    @Test
    fun autoLoginOnTrialFillsTheLoginPage() {
        // The quote in the password tests escaping when it is written into the page's script.
        seedPass("Shop", "", 1, account = "me@t2", password = "p'w", url = "https://login.t2.example/")
        val main = startMain()
        rowsOf(main)[0].findViewById<View>(R.id.showAlertSiteButton).performClick()
        assertTrue(dialogTexts().containsAll(listOf("自動ログインしますか？", "Shop にログインします")))
        clickDialog(WhichButton.POSITIVE) // 自動ログイン
        clickDialog(WhichButton.NEGATIVE) // お試しで使う
        // One trial use is counted.
        assertEquals(1, prefs.useAutoLoginCount)

        val web = start<WebViewActivity>(nextStarted()!!)
        val view = web.findViewById<WebView>(R.id.webView)
        val page = shadowOf(view)
        assertEquals("https://login.t2.example/", page.lastLoadedUrl)
        // onPageFinished is called by hand because no page really loads; it runs the fill script.
        page.webViewClient.onPageFinished(view, page.lastLoadedUrl)
        assertEquals("自動でパスワードを入力しました", ShadowToast.getTextOfLatestToast())
        // Each password input gets the value, with the quote escaped as \'.
        assertTrue(page.lastEvaluatedJavascript.contains("querySelectorAll('input[type*=\"password\"]')[i].value = 'p\\'w'}"))
        assertFalse(ShadowDialog.getLatestDialog().isShowing) // the progress dialog
    }

    @Test
    fun autoLoginWithoutUrlOutsidePaidAndFinished() {
        // NoUrl, at 2 minutes, is row 1 and Shop row 0.
        seedPass("NoUrl", "", 2); val id = seedPass("Shop", "", 1, url = "https://login.t2.example/")
        val main = startMain()
        fun site(row: Int) = rowsOf(main)[row].findViewById<View>(R.id.showAlertSiteButton).performClick()
        site(1)
        assertEquals("URLの登録がありません", ShadowToast.getTextOfLatestToast())

        // The negative button opens the URL in a browser with ACTION_VIEW.
        site(0); clickDialog(WhichButton.NEGATIVE) // ブラウザで開く
        nextStarted()!!.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://login.t2.example/", it.dataString) }

        prefs.useAutoLoginCount = 15 // every free use spent
        site(0); clickDialog(WhichButton.POSITIVE)
        assertTrue(dialogTexts().contains("この機能は課金が必要です"))
        // Once every free use is spent, only the purchase prompt shows and nothing starts.
        assertNull(nextStarted())

        BillingClient.addTestPurchase("auto_login", BillingClient.SkuType.INAPP)
        // Calls the restore step straight on the activity, so the auto_login test purchase turns
        // its flag on without the purchase tab.
        main.restoreButtonAction()
        site(0); clickDialog(WhichButton.POSITIVE)
        // Once the flag is on, auto login opens the entry's screen with its id in "selectedId" and
        // shows no prompt.
        assertEquals(id, nextStarted()!!.getStringExtra("selectedId"))
    }
}
