/*
 * Drives SelectCategory and ServiceListActivity through their views and dialogs, then checks the
 * outcome in the default Realm and in prefs. Row menus are used by calling each row spinner's
 * listener with an index, and dialogs by finding the latest alert's text field and buttons. After
 * each action the main looper is idled so the list is redrawn before its names are read. The
 * service-list test first waits for the list served by ServiceListServer to reach Realm, and only
 * then opens the screen.
 */
package jp.privara.lab.passmanager

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import java.util.Date
import jp.privara.lab.passmanager.API.ServiceListItem
import jp.privara.lab.passmanager.Activity.InapppurchaseActivity
import jp.privara.lab.passmanager.Activity.SelectCategory
import jp.privara.lab.passmanager.Activity.ServiceListActivity
import jp.privara.lab.passmanager.Model.PassCategories
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 9 (categories) and 10 (service list), and the category-count limits when nothing is bought. */
class CategoryAndServiceTest : AppTest() {
    /**
     * Each read calls Realm.getDefaultInstance(), so every query here sees the same default Realm
     * the screens commit to.
     */
    private val realm get() = Realm.getDefaultInstance()

    /**
     * Looks at the rows laid out by rowsOf and takes the first one whose name text equals name. It
     * throws NoSuchElementException when no row shows that exact name, so a missing row fails the
     * test here.
     */
    private fun row(a: Activity, name: String) = rowsOf(a).first { it.findViewById<TextView>(R.id.nameTextView).text == name }

    /** Picks [choice] in the row's menu spinner; a pick hands its listener the spinner's shown view. */
    private fun menu(a: Activity, name: String, choice: Int) {
        // The spinner is found in the row that shows the name at the moment of the call.
        val s = row(a, name).findViewById<Spinner>(R.id.editSpinner)
        // The listener is called directly with the index instead of changing the selection. In
        // these tests 1 moves a category to the top, 2 opens the rename dialog and 3 deletes, as
        // the asserts below confirm.
        s.onItemSelectedListener!!.onItemSelected(s, s.selectedView!!, choice, choice.toLong())
        // Lets posted work such as the list refresh or a dialog run before the caller asserts.
        idle()
    }

    /**
     * Depth-first search that checks the view itself first, then each child in order. It returns
     * the first instance of c, or null when none is found.
     */
    private fun <T : View> find(v: View, c: Class<T>): T? = if (c.isInstance(v)) c.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), c) } }

    /** Types [name] into the latest alert's field and presses its positive button. */
    private fun typeAndPress(name: String) {
        val d = latestAlert()
        // Takes the first EditText in the dialog's window. The !! fails the test when the alert
        // has no field.
        find(d.window!!.decorView, EditText::class.java)!!.setText(name)
        // Pressing positive also idles, so the list already shows the result when this returns.
        press(DialogInterface.BUTTON_POSITIVE)
    }

    private fun press(which: Int) {
        // getButton throws or returns null when the alert lacks that button, so a wrong dialog
        // fails at this point.
        latestAlert().getButton(which).performClick()
        idle()
    }

    /**
     * Returns null when no category has this exact name, and the first match when several do.
     */
    private fun category(name: String) = realm.where(PassCategories::class.java).equalTo("name", name).findFirst()

    @Test
    fun categoriesNewestFirstMoveRenameDeleteAndSelect() {
        // The passcode setting is switched off before the screen starts; every test in this class
        // does the same.
        prefs.isUsePassCode = false
        // Date(0) makes this category older than the ones already present, so the newest-first
        // list puts it last.
        realm.executeTransaction { it.insert(PassCategories(name = "仕事", createdAt = Date(0))) }
        val a = start<SelectCategory>()
        // Three categories exist at the start and one was inserted, giving four rows.
        assertEquals(4, names(a).size)
        assertEquals("仕事", names(a).last())

        // A row's menu used before a move is laid out acts on the category that row shows.
        val (work, shop) = listOf("仕事", "ショッピング").map { row(a, it).findViewById<Spinner>(R.id.editSpinner) }
        // Both spinners are taken before any redraw. Moving 仕事 to the top shifts the rows, yet the
        // stale ショッピング spinner must still rename ショッピング.
        work.onItemSelectedListener!!.onItemSelected(work, work.selectedView!!, 1, 1)
        shop.onItemSelectedListener!!.onItemSelected(shop, shop.selectedView!!, 2, 2)
        typeAndPress("買い物")
        // 仕事 is still there, the rename created 買い物, and ショッピング no longer exists.
        assertEquals(listOf(true, true, false), listOf("仕事", "買い物", "ショッピング").map { category(it) != null })
        assertEquals("仕事", names(a).first())

        // 仕事 is now the first row. Its rename keeps that place, and the spaces around the typed
        // name are trimmed both in the list and in Realm.
        menu(a, "仕事", 2)
        typeAndPress(" 趣味 ")
        assertEquals("趣味", names(a).first())
        assertEquals("趣味", category("趣味")!!.name)

        // Deleting すべて is refused: a toast appears and the row stays.
        menu(a, "すべて", 3)
        assertEquals("すべては削除できません", ShadowToast.getTextOfLatestToast())
        assertTrue("すべて" in names(a))

        // Making 趣味 the current category first shows that deleting the chosen category resets
        // nowCategoryId to the empty string.
        prefs.nowCategoryId = category("趣味")!!.id
        menu(a, "趣味", 3)
        assertEquals(null, category("趣味"))
        assertFalse("趣味" in names(a))
        assertEquals("", prefs.nowCategoryId)

        // Tapping a row stores that category's id as the current one and closes the screen with
        // RESULT_OK.
        row(a, "銀行").performClick()
        assertEquals(category("銀行")!!.id, prefs.nowCategoryId)
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
    }

    @Test
    fun addingCategoriesIsLimitedByTheirCountUntilBought() {
        prefs.isUsePassCode = false
        // Deleting 銀行 leaves two categories, so the first add below is allowed without any prompt.
        realm.executeTransaction { category("銀行")!!.deleteFromRealm() }
        val a = start<SelectCategory>()
        val fab = a.findViewById<View>(R.id.fab)

        fab.performClick()   // 2 rows: added freely
        typeAndPress("A")
        assertEquals("A", names(a).first())

        // The adds left shrink as rows grow: with 3 rows 2 are left, with 4 rows 1 is left, and
        // with 5 rows only the purchase offer remains. The neutral button uses one trial add and
        // then opens the name dialog.
        fab.performClick()   // 3 rows: a trial add, 2 left
        assertEquals("この機能は課金が必要です。あと2回追加できます", shadowOf(latestAlert()).message)
        press(DialogInterface.BUTTON_NEUTRAL)
        typeAndPress("B")

        fab.performClick()   // 4 rows: 1 left; or go to the purchase page
        assertEquals("この機能は課金が必要です。あと1回追加できます", shadowOf(latestAlert()).message)
        // Going to the purchase page does not use up the remaining add; the next tap on the fab
        // still offers the trial.
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(InapppurchaseActivity::class.java.name, nextStarted()!!.component!!.className)
        fab.performClick()
        press(DialogInterface.BUTTON_NEUTRAL)
        typeAndPress("C")
        // Newest first, so the three added categories appear in reverse order of adding.
        assertEquals(listOf("C", "B", "A"), names(a).take(3))

        fab.performClick()   // 5 rows: only the purchase page
        // At five rows the message has no count left, and the neutral button only declines.
        assertEquals("この機能は課金が必要です", shadowOf(latestAlert()).message)
        assertEquals("今はしない", latestAlert().getButton(DialogInterface.BUTTON_NEUTRAL).text)
        // The declined offer added nothing, so five categories remain.
        assertEquals(5, realm.where(PassCategories::class.java).findAll().size)
    }

    @Test
    fun serviceListSearchesKanaNameAlphabetAndReturnsTheChoice() {
        prefs.isUsePassCode = false
        // Waits up to 250 rounds of 20 ms, about five seconds, for the served list to be stored.
        // Each round idles the main looper so posted writes can run. Once items exist the
        // remaining rounds do nothing, and if none ever arrive the count check below fails.
        repeat(250) { if (realm.where(ServiceListItem::class.java).findAll().isEmpty()) { Thread.sleep(20); idle() } }
        val a = start<ServiceListActivity>()
        // Twelve is the number of items the served list holds.
        assertEquals(12, a.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        val search = find(a.window.decorView, SearchView::class.java)!!
        // Covers a kana reading, an English name and a romanized reading. Each query must narrow
        // the list to exactly its one row, and the query is the assert message.
        for ((query, found) in listOf("あまぞん" to "Amazon", "GitHub" to "GitHub", "ichiba" to "楽天市場")) {
            search.setQuery(query, false)
            assertEquals(query, listOf(found), names(a))
        }
        row(a, "楽天市場").performClick()
        assertTrue(a.isFinishing)
        // The chosen item's id, not its shown name, comes back in the "id" extra.
        assertEquals("rakuten", shadowOf(a).resultIntent.getStringExtra("id"))

        val b = start<ServiceListActivity>()
        find(b.window.decorView, SearchView::class.java)!!.setQuery("社内ポータル", false)
        assertEquals(emptyList<String>(), names(b))
        // With no match, the manual input button closes with RESULT_OK and hands the typed query
        // back as the id.
        b.findViewById<Button>(R.id.manualInputButton).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(b).resultCode)
        assertEquals("社内ポータル", shadowOf(b).resultIntent.getStringExtra("id"))
    }
}
