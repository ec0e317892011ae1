/*
 * Exercises adding a password entry from MainActivity through InputPassItem, editing, zooming and
 * deleting it in EditPassItemActivity, and attaching images by camera and gallery. Screens are
 * started with the intents the previous screen sent, and the results of the service list, category
 * picker, permission request, camera and gallery are delivered by hand with receiveResult. The
 * camera tests recreate the activity while the camera app is open, so the photo's URI must survive
 * recreation before it is saved. Results are checked in the stored PsItemList and its first
 * PsItem, using the helpers from PasswordListTest.kt.
 */
package jp.privara.lab.passmanager

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import io.realm.Realm
import jp.privara.lab.passmanager.API.ServiceListItem
import jp.privara.lab.passmanager.Activity.EditPassItemActivity
import jp.privara.lab.passmanager.Activity.ServiceListActivity
import jp.privara.lab.passmanager.Activity.ZoomActivity
import jp.privara.lab.passmanager.Model.PsItemList
import jp.privara.lab.passmanager.Provider.CreatePasswordProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

/**
 * All tests start with the passcode off and use the shared seedPass, categoryId and storedPass
 * helpers.
 */
class PasswordEditTest : AppTest() {
    /**
     * Runs after AppTest's reset has cleared prefs, so this setting is the only one in place when
     * each test starts.
     */
    @Before
    fun noPassCode() { prefs.isUsePassCode = false }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Clicks the latest alert's button and idles so the button's work finishes before the next
     * assert.
     */
    private fun alertButton(which: Int) { latestAlert().getButton(which).performClick(); idle() }
    /**
     * EditPassItemActivity finds the entry through the "selectedId" extra.
     */
    private fun startEdit(id: String) = start<EditPassItemActivity>(Intent(app, EditPassItemActivity::class.java).putExtra("selectedId", id))

    @Test
    fun addFromTheTopScreenWithServiceAndGeneratedPassword() {
        // copyToRealmOrUpdate replaces any served item with the same id, so the picked service has
        // exactly these fields.
        Realm.getDefaultInstance().executeTransaction {
            it.copyToRealmOrUpdate(listOf(ServiceListItem(id = "t2svc", name = "T2 Mail",
                login_url = "https://mail.t2.example/login", image_url = "file:///t2/icon.png")))
        }
        // The current category is what InputPassItem shows on its category button and stores with
        // the entry.
        val shop = categoryId("ショッピング")
        prefs.nowCategoryId = shop
        val main = start<MainActivity>()
        main.click(R.id.inputPassButton)
        // The intent is kept so the add screen's result can later be handed back to main.
        val open = nextStarted()!!
        val input = start<InputPassItem>(open)
        assertEquals("ショッピング", input.text(R.id.editCategoryButton))

        input.click(R.id.inputPassButton)
        val pick = nextStarted()!!
        assertEquals(ServiceListActivity::class.java.name, pick.component!!.className)
        // Only the id comes back from the service list. The name and login URL are then filled in
        // from the stored ServiceListItem.
        shadowOf(input).receiveResult(pick, Activity.RESULT_OK, Intent().putExtra("id", "t2svc"))
        assertEquals("T2 Mail", input.text(R.id.nameEditText))
        assertEquals("https://mail.t2.example/login", input.text(R.id.urlEditText))

        input.click(R.id.inputAutoCreatePassButton)
        // Without a purchase, automatic passwords start as a trial offer that reports 14 uses
        // left.
        assertEquals("この機能は課金が必要です。あと14回追加できます", shadowOf(latestAlert()).message)
        alertButton(AlertDialog.BUTTON_NEUTRAL) // お試しで使う
        val generated = input.text(R.id.passwordEditText)
        // Fifteen characters long.
        assertEquals(15, generated.length)
        // Forty calls give forty different strings.
        assertEquals(40, (1..40).map { CreatePasswordProvider.put() }.toSet().size) // made afresh, not picked from a list

        input.type(R.id.accountEditText, "me@t2"); input.type(R.id.memoEditText, "note")
        input.click(R.id.editPassItem)
        // A finished add closes with result code 100, which main answers with the completion toast
        // and a refreshed list.
        assertEquals(100, shadowOf(input).resultCode)
        assertTrue(input.isFinishing)
        shadowOf(main).receiveResult(open, shadowOf(input).resultCode, shadowOf(input).resultIntent)
        assertEquals("パスワード登録完了しました！", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("T2 Mail"), names(main))

        val saved = Realm.getDefaultInstance().where(PsItemList::class.java).findAll().single()
        // The new entry's id starts with the chosen service's id followed by "__".
        assertTrue(saved.id.startsWith("t2svc__"))
        assertEquals(shop, saved.categoryLarge)
        with(saved.passItem.first()!!) {
            // The icon comes from the service's image_url, and the memo image fields stay
            // untouched.
            assertEquals(listOf("me@t2", generated, "https://mail.t2.example/login", "note", "file:///t2/icon.png"),
                listOf(account, password, url, memo, imageIcon))
        }
    }

    @Test
    fun editFromTheRowLoadsSavesAndZooms() {
        val bank = categoryId("銀行")
        // Mail is one minute old and Card two, so Mail is row 0 under すべて.
        val id = seedPass("Mail", bank, 1, account = "old@t2", password = "pw1", url = "https://mail.t2.example/",
            imageUri1 = "file:///t2/memo.png")
        seedPass("Card", bank, 2)
        // With すべて as the current category, entries of every category are listed.
        prefs.nowCategoryId = categoryId("すべて")
        val main = start<MainActivity>()
        rowsOf(main)[0].performClick()
        val edit = start<EditPassItemActivity>(nextStarted()!!)
        // The memo "memo Mail" is seedPass's default; the category button shows the category's
        // name, not its id.
        assertEquals(listOf("Mail", "old@t2", "pw1", "https://mail.t2.example/", "memo Mail", "銀行"),
            listOf(R.id.nameEditText, R.id.accountEditText, R.id.passwordEditText, R.id.urlEditText, R.id.memoEditText,
                R.id.editCategoryButton).map { edit.text(it) })

        edit.click(R.id.zoomButton)
        val zoomIntent = nextStarted()!!
        // The zoom screen gets the entry's first memo image through the "imageUri" extra.
        assertEquals("file:///t2/memo.png", zoomIntent.getStringExtra("imageUri"))
        val zoom = start<ZoomActivity>(zoomIntent)
        // Glide loads the file asynchronously, so only the presence of a drawable is checked.
        assertNotNull(zoom.findViewById<ImageView>(R.id.zoomImageView).drawable) // Glide's placeholder while loading
        zoom.click(R.id.finishButton)
        assertTrue(zoom.isFinishing)

        // A memo-only edit keeps the entry's own category, whatever the top screen shows.
        edit.type(R.id.memoEditText, "memo 2")
        edit.click(R.id.editPassItem)
        assertTrue(edit.isFinishing)
        assertEquals(listOf(bank, "memo 2"), storedPass(id)!!.let { listOf(it.categoryLarge, it.passItem.first()!!.memo) })
        // Even with no current category set, the saved entry keeps 銀行.
        prefs.nowCategoryId = ""
        startEdit(id).run { type(R.id.memoEditText, "memo 3"); click(R.id.editPassItem) }
        assertEquals(listOf(bank, "memo 3"), storedPass(id)!!.let { listOf(it.categoryLarge, it.passItem.first()!!.memo) })

        val again = startEdit(id)
        again.type(R.id.accountEditText, "new@t2")
        again.click(R.id.editCategoryButton)
        val select = nextStarted()!!
        prefs.nowCategoryId = categoryId("ショッピング") // what SelectCategory stores before it returns
        // A result with an empty intent is enough: the screen then reads the new category from
        // prefs.
        shadowOf(again).receiveResult(select, Activity.RESULT_OK, Intent())
        assertEquals("ショッピング", again.text(R.id.editCategoryButton))
        again.click(R.id.editPassItem)
        val saved = storedPass(id)!!
        assertEquals(categoryId("ショッピング"), saved.categoryLarge)
        // The account is changed while the password keeps its stored value.
        assertEquals(listOf("new@t2", "pw1"), saved.passItem.first()!!.let { listOf(it.account, it.password) })
    }

    @Test
    fun deleteFromTheMenuAfterConfirming() {
        val id = seedPass("Mail", "", 1)
        val edit = startEdit(id)
        // The menu item only asks for confirmation; the entry is deleted on the positive button.
        edit.onOptionsItemSelected(RoboMenuItem(R.id.action1))
        assertNotNull(storedPass(id))
        alertButton(AlertDialog.BUTTON_POSITIVE)
        assertNull(storedPass(id))
        assertTrue(edit.isFinishing)
    }

    @Test
    fun addImagesByCameraAfterPermissionAndFromGallery() {
        prefs.nowCategoryId = categoryId("銀行")
        // The controller is kept so the same screen can be recreated later.
        val screen = Robolectric.buildActivity(InputPassItem::class.java).setup()
        var input = screen.get()
        input.click(R.id.inputImageButton)
        alertButton(AlertDialog.BUTTON_POSITIVE) // カメラで撮影
        // Without the permission, the permission request is started in place of the camera.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted()!!.action) // asked; no camera yet
        val asked = shadowOf(input).lastRequestedPermission
        // Only WRITE_EXTERNAL_STORAGE is asked for.
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Granting alone does not call back the screen, so its result handler is called directly
        // with the request's code and permissions.
        input.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val camera = nextStarted()!!
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The photo's target URI is made in the external images collection of MediaStore before
        // the camera opens.
        assertTrue(photo.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()))
        input = screen.recreate().get() // while the camera app is open
        // The camera's result carries no data, so the image shown and saved comes from the URI the
        // screen held across its recreation.
        shadowOf(input).receiveResult(camera, Activity.RESULT_OK, null)
        assertNotNull(input.findViewById<ImageView>(R.id.inputIconImageView).drawable)

        input.click(R.id.editPassImage1Button)
        alertButton(AlertDialog.BUTTON_NEGATIVE) // ライブラリから選択
        val gallery = nextStarted()!!
        // The gallery is asked through ACTION_OPEN_DOCUMENT limited to image types.
        assertEquals(listOf(Intent.ACTION_OPEN_DOCUMENT, "image/*"), listOf(gallery.action, gallery.type))
        shadowOf(input).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(Uri.parse("content://t2/memo.jpg")))
        assertNotNull(input.findViewById<ImageView>(R.id.inputMemoImageView1).drawable)

        input.type(R.id.nameEditText, "Photo")
        input.click(R.id.editPassItem)
        val saved = Realm.getDefaultInstance().where(PsItemList::class.java).findAll().single().passItem.first()!!
        // The camera photo becomes the icon and the gallery pick becomes memo image 1, as their
        // buttons chose.
        assertEquals(listOf(photo.toString(), "content://t2/memo.jpg"), listOf(saved.imageIcon, saved.imageUri1))
    }

    @Test
    fun editImagesFromCameraAndGallery() {
        val id = seedPass("Mail", "", 1)
        // With the permission granted in advance, the camera intent is started straight away.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val screen = Robolectric.buildActivity(EditPassItemActivity::class.java,
            Intent(app, EditPassItemActivity::class.java).putExtra("selectedId", id)).setup()
        // The zoom button is hidden while the entry has no memo image.
        assertEquals(View.GONE, screen.get().findViewById<View>(R.id.zoomButton).visibility) // no memo image yet

        screen.get().click(R.id.editPassImage1Button)
        alertButton(AlertDialog.BUTTON_POSITIVE) // カメラで撮影: already allowed
        val camera = nextStarted()!!
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val edit = screen.recreate().get() // while the camera app is open
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null)

        edit.click(R.id.inputImageButton)
        alertButton(AlertDialog.BUTTON_NEGATIVE) // ライブラリから選択
        shadowOf(edit).receiveResult(nextStarted()!!, Activity.RESULT_OK, Intent().setData(Uri.parse("content://t2/icon.jpg")))
        // imageViewCameraIcon2 stays empty while inputIconImageView shows the picked image.
        assertNull(edit.findViewById<ImageView>(R.id.imageViewCameraIcon2).drawable)
        assertNotNull(edit.findViewById<ImageView>(R.id.inputIconImageView).drawable)
        edit.click(R.id.editPassItem)
        val saved = storedPass(id)!!.passItem.first()!!
        // Icon and memo image are saved in the reverse roles from the add test: gallery for the
        // icon, camera for memo image 1.
        assertEquals(listOf("content://t2/icon.jpg", photo.toString()), listOf(saved.imageIcon, saved.imageUri1))
    }
}
