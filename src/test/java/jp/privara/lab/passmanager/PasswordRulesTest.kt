/*
 * Checks the limits and input rules the password manager keeps, running the app's screens under
 * Robolectric. It covers the counted free uses of each paid feature and how a purchase lifts them,
 * how the entry list filters and orders by the chosen category, the date parser, and the checks
 * InputPassItem and EditPassItemActivity make before saving. Every test works on the shared prefs
 * and the default Realm.
 */
package jp.privara.lab.passmanager

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.android.billingclient.api.BillingClient
import io.realm.Realm
import java.util.GregorianCalendar
import jp.privara.lab.passmanager.Activity.EditPassItemActivity
import jp.privara.lab.passmanager.Extensions.toDate
import jp.privara.lab.passmanager.Model.PsItemList
import jp.privara.lab.passmanager.Provider.InapppurchaseLimitProvider
import jp.privara.lab.passmanager.Provider.InapppurchaseLimitStatus
import jp.privara.lab.passmanager.Provider.InapppurchaseLimitType
import jp.privara.lab.passmanager.Provider.RealmProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class PasswordRulesTest : AppTest() {
    /**
     * Run before each test so that starting an activity leads straight to it. With the lock on,
     * the other tests show that a start is met by the passcode screen.
     */
    @Before
    fun noPassCode() { prefs.isUsePassCode = false }

    @Test
    fun trialUsesThenFinishedUnlessBought() {
        val main = start<MainActivity>()
        // Each limit type is called seventeen times on its own, so each type must give the same
        // pattern: ten T and five P before the two F.
        for (type in InapppurchaseLimitType.values()) {
            // T = TestUse (asks first), P = Paid (runs at once), F = Finish; fifteen free uses in all
            assertEquals("TTTPTTPTTPTTPTPFF", (1..17).map { InapppurchaseLimitProvider.useStatus(type).name[0] }.joinToString(""))
        }
        // Both counters stop at 15 after seventeen calls, so the two Finish results add nothing to
        // the count.
        assertEquals(listOf(15, 15), listOf(prefs.useAutoLoginCount, prefs.useAutoCreatePassCount))

        // The purchase is registered with the billing client's test hook, and the restore action
        // must then read it and turn both types to Paid, even though their free uses have run out.
        BillingClient.addTestPurchase("premium_user", BillingClient.SkuType.INAPP)
        main.restoreButtonAction()
        assertEquals(listOf(InapppurchaseLimitStatus.Paid, InapppurchaseLimitStatus.Paid),
            InapppurchaseLimitType.values().map { InapppurchaseLimitProvider.useStatus(it) })
    }

    @Test
    fun passItemListFollowsTheChosenCategory() {
        val shop = categoryId("ショッピング")
        // The expected lists put C (1) before B (2) before A (3), the reverse of the order of
        // insertion.
        seedPass("A", shop, 3); seedPass("B", categoryId("銀行"), 2); seedPass("C", shop, 1)
        // Sets prefs.nowCategoryId before each query, because the list's filter is read from there
        // and not passed in.
        fun list(category: String): List<String?> {
            prefs.nowCategoryId = category
            return RealmProvider.getPassItemList()!!.map { it.name }
        }
        // An empty id and the "すべて" category both give every entry, and only a specific category
        // id narrows the list.
        assertEquals(listOf("C", "B", "A"), list(""))
        assertEquals(listOf("C", "B", "A"), list(categoryId("すべて")))
        assertEquals(listOf("C", "A"), list(shop))
    }

    @Test
    fun toDateParsesOrGivesNull() {
        // GregorianCalendar months count from zero, so 3 matches the "04" in the text, and the
        // default pattern is slash-separated with a time to the second.
        assertEquals(GregorianCalendar(2020, 3, 1, 12, 34, 56).time, "2020/04/01 12:34:56".toDate())
        // Text in another layout gives null instead of throwing.
        assertNull("2020-04-01".toDate())
        // A pattern the formatter rejects also ends in null, not in an exception.
        assertNull("2020".toDate("yyyyq")) // q is no pattern letter
    }

    @Test
    fun savingNeedsACategoryAndAWellFormedUrl() {
        val input = start<InputPassItem>()
        // Fills only the url and name fields and then taps save, so the category has to come from
        // prefs.
        fun save(url: String) {
            input.findViewById<EditText>(R.id.urlEditText).setText(url)
            input.findViewById<EditText>(R.id.nameEditText).setText("Site")
            input.findViewById<View>(R.id.editPassItem).performClick()
        }
        fun stored() = Realm.getDefaultInstance().where(PsItemList::class.java).findAll()
        // The URL is valid, but the save is refused because no category is set yet.
        save("https://t2.example/")
        assertEquals("カテゴリーを設定してください", ShadowToast.getTextOfLatestToast())

        prefs.nowCategoryId = categoryId("銀行")
        // A host with no scheme and a URL containing a space are both refused. The bad value is
        // passed as the assertion message, so a failure names its input.
        for (bad in listOf("www.t2.example", "https://t2.example/a b")) {
            // Cleared so that the toast from an earlier attempt cannot pass the check.
            ShadowToast.reset()
            save(bad)
            assertEquals(bad, "URLの形式ではないようです", ShadowToast.getTextOfLatestToast())
        }
        assertTrue(stored().isEmpty())
        assertFalse(input.isFinishing)
        // An ftp scheme is accepted, so the check is not limited to http and https.
        save("ftp://files.t2.example/a")
        assertTrue(input.isFinishing)

        // single() also proves that exactly one entry was stored across all the attempts.
        val id = stored().single().id
        val edit = start<EditPassItemActivity>(Intent(app, EditPassItemActivity::class.java).putExtra("selectedId", id))
        val url = edit.findViewById<EditText>(R.id.urlEditText)
        url.setText("files.t2.example")
        edit.findViewById<View>(R.id.editPassItem).performClick()
        assertEquals("URLの形式ではないようです", ShadowToast.getTextOfLatestToast())
        assertFalse(edit.isFinishing)
        // An empty URL passes the check on the edit screen and is stored as an empty string.
        url.setText("")
        edit.findViewById<View>(R.id.editPassItem).performClick()
        assertTrue(edit.isFinishing)
        assertEquals("", storedPass(id)!!.passItem.first()!!.url)
    }
}
