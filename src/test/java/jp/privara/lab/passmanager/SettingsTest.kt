/*
 * Covers the settings tab in MainActivity, AppSettingActivity, EditPassCodeActivity, the CSV
 * export and both CSV import layouts, and the adding prefs counters. addEntry stores an entry with
 * one PsItem through CreatePassItemListTransaction, and entries() reads every entry back as a list
 * that can be compared. Export runs only after the storage permission callback and writes into
 * Download. Import is chosen through a dialog, and its result is fed back through onActivityResult
 * with request code 1001 for the Android layout and 1002 for the iOS layout. Either import
 * replaces all stored entries.
 */
package jp.privara.lab.passmanager

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import io.realm.Realm
import jp.privara.lab.passmanager.Activity.AppSettingActivity
import jp.privara.lab.passmanager.Activity.EditPassCodeActivity
import jp.privara.lab.passmanager.Activity.WebViewActivity
import jp.privara.lab.passmanager.Extensions.toDate
import jp.privara.lab.passmanager.Model.PsItem
import jp.privara.lab.passmanager.Model.PsItemList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Date

/** Job 14 (the 設定 tab and AppSettingActivity), job 15 (EditPassCodeActivity), the CSV layouts and the prefs counters. */
class SettingsTest : AppTest() {
    /**
     * A getter, so each use calls Realm.getDefaultInstance again and no instance is held in a
     * field.
     */
    private val realm get() = Realm.getDefaultInstance()
    /**
     * Creates the Download directory on every read, so export has a place to write and listFiles
     * does not return null.
     */
    private val downloads get() = File(Environment.getExternalStorageDirectory(), "Download").apply { mkdirs() }

    /**
     * The creation time is given in epoch milliseconds, so entries can be compared by their exact
     * time.
     */
    private fun addEntry(id: String, account: String, created: Long) = realm.executeTransaction(CreatePassItemListTransaction(
        PsItemList(id, "name $id"), PsItem(password = "pw $id", account = account, url = "https://$id.example/", memo = "memo $id", createdAt = Date(created))))

    /** name, account, password, url, memo and date of every stored entry, by id. */
    private fun entries() = realm.where(PsItemList::class.java).findAll().sortedBy { it.id }.map {
        // Each entry made here holds exactly one PsItem, which first() takes.
        val item = it.passItem.first()!!
        listOf(it.id, it.name, item.account, item.password, item.url, item.memo, it.createdAt.time)
    }

    /** MainActivity with the 設定 tab tapped. */
    private fun settingsTab(): MainActivity = start<MainActivity>().apply {
        // The nextStarted call drops the passcode screen that was started with MainActivity. After
        // that, later checks see only the intents that the test's own taps start.
        findViewById<View>(R.id.fragment_appSetting).performClick()
        idle()
        nextStarted()
    }

    private fun Activity.row(position: Int): View {
        val list = findViewById<RecyclerView>(R.id.recyclerView)
        // RecyclerView has holders only for rows that are laid out, so the list scrolls to the row
        // and idles before the holder is looked up.
        list.scrollToPosition(position)
        idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun importDialog(main: MainActivity, button: WhichButton): Intent {
        // Row 4 opens the import dialog. The later tests show that POSITIVE picks the Android
        // layout with ACTION_OPEN_DOCUMENT and NEGATIVE picks the iOS layout with
        // ACTION_GET_CONTENT.
        main.row(4).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(button).performClick()
        val chooser = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the real request in EXTRA_INTENT, so that is what is returned.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun settingsTabSavesSwitchesAndOpensPages() {
        val main = settingsTab()
        // Row 0 toggles passcode use and row 1 toggles the lock after a minute. The asserts show
        // that the first starts on and the second starts off.
        main.row(0).findViewById<Switch>(R.id.tailSwitch).performClick()
        main.row(1).findViewById<Switch>(R.id.tailSwitch).performClick()
        assertFalse(prefs.isUsePassCode)
        assertTrue(prefs.isLockPasscodeAfterMinute)
        // A holder bound again at another row leaves the first row's setting alone.
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        // A holder is created by hand, bound at row 0 and then bound again at row 1. If rebinding
        // wrote row 0's switch state into row 1's setting, the two prefs would change.
        val holder = list.adapter!!.createViewHolder(list, 0)
        list.adapter!!.bindViewHolder(holder, 0)
        list.adapter!!.bindViewHolder(holder, 1)
        assertEquals(listOf(false, true), listOf(prefs.isUsePassCode, prefs.isLockPasscodeAfterMinute))
        main.row(2).performClick()
        assertEquals(EditPassCodeActivity::class.java.name, nextStarted()!!.component!!.className)
        // Rows 5 to 7 open pages in WebViewActivity, and only the end of each URL is checked.
        for ((position, page) in listOf(5 to "/n/n35333f0abf6e", 6 to "/n/n4649c2caf305", 7 to "/privacy.html")) {
            main.row(position).performClick()
            val web = nextStarted()!!
            assertEquals(WebViewActivity::class.java.name, web.component!!.className)
            assertTrue(web.getStringExtra("selectedUrl")!!.endsWith(page))
        }
    }

    @Test
    fun csvExportAfterThePermissionThenAndroidImportRoundTripsAndReplacesAll() {
        addEntry("a", "alice", 1577836800000)
        // The comma, the quotes and the newline in this account check that the CSV quoting
        // survives the round trip.
        addEntry("b", "bob, \"B\"\nJones", 1609459200000)
        // The snapshot is taken before export, so entry c, added after export, must be gone once
        // the file is imported.
        val exported = entries()
        val main = settingsTab()
        main.row(3).performClick()
        // The first tap only asks for the permission, and no file exists until the result is
        // granted.
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions.single())
        assertTrue(downloads.listFiles()!!.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The permission result is delivered by hand after the grant, and export runs from that
        // callback.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("csv書き出しに成功しました！（ ファイルパス /Download へ保存 ）", ShadowToast.getTextOfLatestToast())
        val csv = downloads.listFiles()!!.single()
        assertTrue(csv.name.startsWith("passManager_data_"))

        addEntry("c", "carol", 1640995200000)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, importDialog(main, WhichButton.POSITIVE).action)
        main.onActivityResult(1001, Activity.RESULT_OK, Intent().setData(Uri.fromFile(csv)))
        // Equal to the snapshot: a and b come back with the same fields and times, and c is
        // removed.
        assertEquals(exported, entries())
        assertEquals("CSVファイルの読み込みが完了しました！(カテゴリーを「すべて」にして確認ください)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun iosCsvLayoutReplacesAllEntriesAndSkipsRowsWithoutId() {
        addEntry("old", "someone", 0)
        val main = settingsTab()
        assertEquals(Intent.ACTION_GET_CONTENT, importDialog(main, WhichButton.NEGATIVE).action)
        val uri = Uri.parse("content://downloads/ios.csv")
        shadowOf(app.contentResolver).registerInputStream(uri,
            "id,name,account,password,url,memo,category\ni1,Mail,me@mail.example,secret,https://mail.example/,note,cat\n,NoId,x,y,z,w,v\n".byteInputStream())
        main.onActivityResult(1002, Activity.RESULT_OK, Intent().setData(uri))
        // dropLast(1) leaves out the creation time, so only the text fields are compared.
        assertEquals(listOf(listOf("i1", "Mail", "me@mail.example", "secret", "https://mail.example/", "note")), entries().map { it.dropLast(1) })

        // A long file is read to its end.
        shadowOf(app.contentResolver).registerInputStream(uri, ("id\n" + (1..5001).joinToString("\n") { "i$it" }).byteInputStream())
        main.onActivityResult(1002, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(5001, entries().size)
    }

    @Test
    fun settingsActivityExportsChangesPasscodeAndSavesTheSwitch() {
        val settings = start<AppSettingActivity>()
        // Drops the passcode screen's start so later nextStarted checks see only the test's taps.
        nextStarted()
        // Read only to create the Download directory before exporting.
        downloads
        settings.row(2).performClick()
        val request = shadowOf(settings).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // With nothing stored, export shows this toast and writes no file.
        assertEquals("保存するパスワードがありません", ShadowToast.getTextOfLatestToast())
        assertTrue(downloads.listFiles()!!.isEmpty())
        addEntry("a", "alice", 1577836800000)
        // This second tap exports at once, since the permission was already granted.
        settings.row(2).performClick()
        // The longest file is taken, so a file with content is read.
        val csv = downloads.listFiles()!!.maxByOrNull { it.length() }!!
        val row = csv.readLines()[1].split(",")
        // Splitting on commas works here because no field of entry a holds a comma. Column 8 holds
        // the creation time in toDate's default pattern.
        assertEquals("a,name a,,a,pw a,alice,https://a.example/,memo a", row.take(8).joinToString(","))
        assertEquals(Date(1577836800000), row[8].toDate())
        settings.row(1).performClick()
        assertEquals(EditPassCodeActivity::class.java.name, nextStarted()!!.component!!.className)
        settings.row(0).findViewById<Switch>(R.id.tailSwitch).performClick()
        assertFalse(prefs.isUsePassCode)
    }

    @Test
    fun changePasscodeIgnoresEmptyFieldsAlertsOnWrongOrDifferentCodesThenSaves() {
        prefs.isUsePassCode = false
        prefs.passCode = "123456"
        val edit = start<EditPassCodeActivity>()
        // Reads the latest alert on each call, so every check sees the dialog the last change
        // raised.
        val message = { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString() }
        fun change(now: String, new1: String, new2: String) {
            listOf(R.id.editPasscodeNowEditText to now, R.id.editPasscodeNew1EditText to new1, R.id.editPasscodeNew2EditText to new2)
                .forEach { (id, text) -> edit.findViewById<EditText>(id).setText(text) }
            edit.findViewById<View>(R.id.editPassCodeEditButton).performClick()
        }
        // One empty field is enough for the button to do nothing, so no alert appears at all.
        change("", "111111", "111111")
        change("123456", "", "111111")
        change("123456", "111111", "")
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // The current code is checked before the two new ones are compared.
        change("000000", "111111", "111111")
        assertEquals("現在のパスコードが間違っているようです", message())
        change("123456", "111111", "222222")
        assertEquals("1度目に入力した内容と異なるようです。もう一度入力してください", message())
        // The failed attempts leave the stored code as it was.
        assertEquals("123456", prefs.passCode)
        change("123456", "111111", "111111")
        assertEquals("新しくパスコードを設定しました", message())
        assertEquals("111111", prefs.passCode)
        // OK on the success alert closes the activity.
        latestAlert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(edit.isFinishing)
    }

    @Test
    fun prefsCountersAddAndResetOnZero() {
        // Property references let one loop test all three counters. A nonzero set adds to the
        // stored value and a set of 0 resets it: 0, then 2, then 3 gives 5.
        for (counter in listOf(prefs::useAutoCreatePassCount, prefs::useAutoLoginCount, prefs::showReviewCount)) {
            counter.set(0)
            counter.set(2)
            counter.set(3)
            assertEquals(counter.name, 5, counter.get())
            counter.set(0)
            assertEquals(counter.name, 0, counter.get())
        }
    }
}
