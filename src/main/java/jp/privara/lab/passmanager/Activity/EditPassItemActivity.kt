/*
 * An edit screen for one stored password entry. It loads the PsItemList record whose id arrives as
 * the "selectedId" extra and fills the form and image views from that record's first passItem.
 * When the URL check passes, it writes the edits back in a Realm transaction. A category is chosen
 * in SelectCategory and read back through prefs.nowCategoryId, and images come from the gallery or
 * camera, with each result routed by request code in onActivityResult. Camera launches go through
 * the generated WRITE_EXTERNAL_STORAGE check, and the one Realm instance opened with the activity
 * is closed in onDestroy.
 */
package jp.privara.lab.passmanager.Activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import io.realm.Realm

import java.util.Date

import jp.privara.lab.passmanager.Enum.MediaRequestType
import jp.privara.lab.passmanager.Extensions.setImageByGlide
import jp.privara.lab.passmanager.Extensions.startActivityForResultCamera
import jp.privara.lab.passmanager.Extensions.startGalleryActivityForResult
import jp.privara.lab.passmanager.Model.PassCategories
import jp.privara.lab.passmanager.Model.PsItemList
import jp.privara.lab.passmanager.prefs
import jp.privara.lab.passmanager.Provider.CameraProvider
import jp.privara.lab.passmanager.Provider.RealmProvider
import jp.privara.lab.passmanager.R
import jp.privara.lab.passmanager.RequestCode

import org.jetbrains.anko.alert

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

/**
 * PermissionsDispatcher generates showCameraWithPermissionCheck and the two-argument
 * onRequestPermissionsResult used below from this annotation and the annotated methods.
 */
@RuntimePermissions
class EditPassItemActivity: AppCompatActivity() {
    /**
     * Id of the edited record, set in setViews, and used by every query and by the delete. A
     * missing extra becomes the text "null" through toString.
     */
    var receiveId = ""
    /**
     * Opened when the activity is constructed and closed in onDestroy. Every query and transaction
     * here uses this instance.
     */
    val realm: Realm = Realm.getDefaultInstance()
    /**
     * Replaced in setViews by the query for receiveId before any of its values are read.
     */
    private var passItemList = RealmProvider.getPassItemList()!!

    /**
     * Request code for SelectCategory, checked in onActivityResult apart from the image request
     * codes.
     */
    private val category = 2
    /**
     * Becomes true only on an OK result from the category picker. Until then registPass leaves
     * categoryLarge alone.
     */
    private var categoryPicked = false
    /**
     * Empty means no new image was picked, and registPass then keeps the stored value, so an image
     * can be replaced here but not cleared.
     */
    private var passItemImageIcon = ""
    private var passItemImageUri1 = ""
    /**
     * Kept so that showCamera, which runs later after the permission check, launches the camera
     * with the matching request code.
     */
    private var mediaRequestType = MediaRequestType.CameraIntputIcon

    /**
     * Set by showCamera before the camera opens, and read back with !! in onActivityResult.
     * onCreate restores it from saved state.
     */
    private var cameraUri: Uri? = null

    /**
     * Copies every field into the record found by receiveId, but only into the first element of
     * its passItem list. If the record is gone, nothing is written and the screen still closes.
     */
    private fun registPass() {
        realm.executeTransaction {
            val data = realm.where(PsItemList::class.java).equalTo("id", receiveId).findFirst()
            data?.name = findViewById<EditText>(R.id.nameEditText).text.toString()
            // The entry name is stored twice, on the record and on its first passItem.
            data?.passItem?.first()?.name = findViewById<EditText>(R.id.nameEditText).text.toString()
            data?.passItem?.first()?.account = findViewById<EditText>(R.id.accountEditText).text.toString()
            data?.passItem?.first()?.password = findViewById<EditText>(R.id.passwordEditText).text.toString()
            data?.passItem?.first()?.url = findViewById<EditText>(R.id.urlEditText).text.toString()
            // The item keeps its own category unless one was picked on this screen; the pick is in
            // prefs.nowCategoryId.
            if (categoryPicked) data?.categoryLarge = prefs.nowCategoryId.toString()
            data?.passItem?.first()?.memo = findViewById<EditText>(R.id.memoEditText).text.toString()

            if (!passItemImageIcon.isEmpty())
                data?.passItem?.first()?.imageIcon = passItemImageIcon
            if (!passItemImageUri1.isEmpty())
                data?.passItem?.first()?.imageUri1 = passItemImageUri1

            // Stamped on every save, even if no field changed.
            data?.passItem?.first()?.lastModify = Date()
            // finish() only queues closing the screen, so the transaction still commits when this
            // block returns.
            finish()
        }
    }

    /**
     * Hides the banner when prefs.isDeleteAd is set; otherwise it requests an ad.
     */
    private fun setAd() {
        if (prefs.isDeleteAd) {
            val adView = findViewById<AdView>(R.id.adView) as ViewGroup
            adView.visibility = AdView.GONE
        } else {
            val adRequest = AdRequest.Builder().build()
            findViewById<AdView>(R.id.adView).loadAd(adRequest)
        }
    }

    /**
     * Shows the name of the category whose id is in prefs.nowCategoryId. A null or empty id leaves
     * the button text unchanged.
     */
    private fun setCategoryTitle() {
        val nowCategoryId = prefs.nowCategoryId
        if (nowCategoryId != null) {
            if (!nowCategoryId.isEmpty()) {
                val data = realm.where(PassCategories::class.java).equalTo("id", prefs.nowCategoryId).findAll()
                findViewById<Button>(R.id.editCategoryButton).text = data.first()?.name
            }
        }
    }

    /**
     * Enables the Up arrow. Pressing it reaches the else branch of onOptionsItemSelected, which
     * closes the screen without saving.
     */
    private fun setToolBar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // アクションバーを取得
        val actionBar = supportActionBar
        actionBar?.run {
            // アクションバーで戻るボタンを表示
            setDisplayHomeAsUpEnabled(true)
            // アイコンを押せるか否か
            setHomeButtonEnabled(true)
        }
    }

    /**
     * Order matters: the content view must exist before any findViewById, and receiveId must be
     * set before the queries that fill the form.
     */
    private fun setViews() {
        setContentView(R.layout.activity_edit_pass_item)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        setToolBar()
        setAd()

        receiveId = intent.getStringExtra("selectedId").toString()
        passItemList = realm.where(PsItemList::class.java).equalTo("id", receiveId).findAll()
        findViewById<EditText>(R.id.nameEditText).setText(passItemList.first()?.name)
        findViewById<EditText>(R.id.passwordEditText).setText(passItemList.first()?.passItem?.first()?.password)
        findViewById<EditText>(R.id.accountEditText).setText(passItemList.first()?.passItem?.first()?.account)
        findViewById<EditText>(R.id.urlEditText).setText(passItemList.first()?.passItem?.first()?.url)
        findViewById<EditText>(R.id.memoEditText).setText(passItemList.first()?.passItem?.first()?.memo)

        // A stored icon clears the camera placeholder drawable so only the loaded picture shows.
        // The memo image does the same with imageViewCameraIcon.
        if (passItemList.first()?.passItem?.first()?.imageIcon!!.isNotEmpty()) {
            findViewById<ImageView>(R.id.imageViewCameraIcon2).setImageDrawable(null)
        }
        if (passItemList.first()?.passItem?.first()?.imageUri1!!.isNotEmpty()) {
            findViewById<ImageView>(R.id.imageViewCameraIcon).setImageDrawable(null)
        }
        findViewById<ImageView>(R.id.inputIconImageView).setImageByGlide(Uri.parse(passItemList.first()?.passItem?.first()?.imageIcon))
        findViewById<ImageView>(R.id.inputMemoImageView1).setImageByGlide(Uri.parse(passItemList.first()?.passItem?.first()?.imageUri1))

        // The stored categoryLarge id is looked up by name for the button label. An empty id shows
        // a prompt to set a category.
        if (passItemList.first()?.categoryLarge!!.isNotEmpty()) {
            val data = realm.where(PassCategories::class.java).equalTo("id", passItemList.first()?.categoryLarge).findAll()
            findViewById<Button>(R.id.editCategoryButton).text = data.first()?.name
        } else {
            findViewById<Button>(R.id.editCategoryButton).text = "カテゴリーを設定してください"
        }

        // Saving goes ahead at once when the URL field is empty. Otherwise the text must match the
        // pattern below, or a toast is shown and nothing is written.
        findViewById<Button>(R.id.editPassItem).setOnClickListener { view ->
            if (findViewById<EditText>(R.id.urlEditText).text.toString().isEmpty()) {
                registPass()
            } else {
                val pattern = Regex("^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$")
                if (pattern.containsMatchIn(findViewById<EditText>(R.id.urlEditText).text.toString())) {
                    registPass()
                } else {
                    Toast.makeText(applicationContext, "URLの形式ではないようです", Toast.LENGTH_LONG).show()
                }
            }
        }

        // The picked category comes back through onActivityResult under the request code in
        // category.
        findViewById<Button>(R.id.editCategoryButton).setOnClickListener { view ->
            val intent = Intent(this, SelectCategory::class.java)
            startActivityForResult(intent, category)
        }

        findViewById<Button>(R.id.inputImageButton).setOnClickListener { view ->
            showSelectSetImageAlert(MediaRequestType.CameraIntputIcon)
        }

        // The zoom button is hidden when no memo image is stored.
        passItemList.first()?.passItem?.first()?.imageUri1?.let { imageUri1 ->
            if (imageUri1.isEmpty()) {
                findViewById<Button>(R.id.zoomButton).visibility = Button.GONE
            } else {
                findViewById<Button>(R.id.zoomButton).setOnClickListener { view ->
                    val data2 = realm.where(PsItemList::class.java).equalTo("id", receiveId).findFirst()
                    val intent = Intent(this, ZoomActivity::class.java)
                    intent.putExtra("imageUri", data2?.passItem?.first()?.imageUri1)
                    startActivity(intent)
                }
            }
        }

        findViewById<Button>(R.id.editPassImage1Button).setOnClickListener { view ->
            showSelectSetImageAlert(MediaRequestType.CameraIntputMemo1)
        }
    }

    private fun showSelectSetImageAlert(mediaRequestType: MediaRequestType) {
        // Camera results come back under mediaRequestType.rawValue, but onActivityResult only
        // handles the raw values of CameraIntputIcon and CameraIntputMemo1, so only those types are
        // used here. Gallery picks use the Gallery request codes instead.
        this.mediaRequestType = mediaRequestType

        // Camera goes through the permission check, the library choice opens the gallery with a
        // request code per type, and cancel only closes the dialog.
        alert("画像の登録方法を選択してください") {
            title = "画像の登録方法"
            positiveButton("カメラで撮影") { this@EditPassItemActivity.showCameraWithPermissionCheck() }
            neutralPressed("キャンセル") {System.out.println("キャンセル")}
            negativeButton("ライブラリから選択") {
                when(mediaRequestType) {
                    MediaRequestType.CameraIntputIcon -> this@EditPassItemActivity.startGalleryActivityForResult(requestCode = RequestCode.GalleryInputIcon)
                    MediaRequestType.CameraIntputMemo1-> this@EditPassItemActivity.startGalleryActivityForResult(requestCode = RequestCode.GalleryIntputMemo1)
                    else -> {}
                }
            }
        }.show()
    }

    /**
     * The category check stands apart. Then at most one image branch runs, chosen by request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == category) {
            if (resultCode == Activity.RESULT_OK) {
                categoryPicked = true
                setCategoryTitle()
            }
        }

        if (requestCode == RequestCode.GalleryInputIcon) {
            if (data != null) {
                // On a cancelled pick this returns before anything changes, so the stored image
                // stays as it was.
                if (resultCode != Activity.RESULT_OK) return
                if (data.data != null) {
                    System.out.println(data.data)
                    // The picked content Uri is kept as text for registPass to save.
                    passItemImageIcon = data.data.toString()
                    findViewById<ImageView>(R.id.inputIconImageView).setImageByGlide(data.data)
                    findViewById<ImageView>(R.id.imageViewCameraIcon2).setImageDrawable(null)
                }
            }
        } else if (requestCode == RequestCode.GalleryIntputMemo1) {
            if (data != null) {
                if (resultCode != Activity.RESULT_OK) return
                if (data.data != null) {
                    System.out.println(data.data)
                    passItemImageUri1 = data.data.toString()
                    findViewById<ImageView>(R.id.inputMemoImageView1).setImageByGlide(data.data)
                }
            }
        } else if (requestCode == MediaRequestType.CameraIntputIcon.rawValue) {
            if (resultCode != Activity.RESULT_OK) return
            passItemImageIcon = cameraUri!!.toString()
            findViewById<ImageView>(R.id.inputIconImageView).setImageByGlide(cameraUri!!)
            findViewById<ImageView>(R.id.imageViewCameraIcon2).setImageDrawable(null)
        } else if (requestCode == MediaRequestType.CameraIntputMemo1.rawValue) {
            if (resultCode != Activity.RESULT_OK) return
            passItemImageUri1 = cameraUri!!.toString()
            findViewById<ImageView>(R.id.inputMemoImageView1).setImageByGlide(cameraUri!!)
        }
    }

    //region ランタイムパーミッション
    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onCameraDenied() {
        // Offers to ask again. OK re-runs the generated permission check.
        alert("カメラを許可するか選択してください") {
            title = "カメラを許可しますか？"
            positiveButton(android.R.string.ok) { this@EditPassItemActivity.showCameraWithPermissionCheck() }
            negativeButton(android.R.string.no) { }
        }.show()
    }

    /**
     * Shows the same dialog as onCameraDenied, and OK again re-runs the permission check.
     */
    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onCameraNeverAskAgain() {

        alert("カメラを許可するか選択してください") {
            title = "カメラを許可しますか？"
            positiveButton(android.R.string.ok) { this@EditPassItemActivity.showCameraWithPermissionCheck() }
            negativeButton(android.R.string.no) { }
        }.show()
    }

    /**
     * The generated wrapper calls this only once the permission is granted. If CameraProvider
     * gives no Uri, no camera is launched.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun showCamera() {
        cameraUri = CameraProvider.cameraUri()

        // The request code is mediaRequestType.rawValue, which onActivityResult matches for the
        // icon and memo cases.
        cameraUri?.let { startActivityForResultCamera(it, mediaRequestType.rawValue) }
    }

    @OnShowRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun showRationaleForCamera(request: PermissionRequest) {
        // Goes on with the permission request without showing any explanation.
        request.proceed()
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the grant result to the generated dispatcher, which then calls showCamera or one
        // of the denied handlers.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    //endregion ランタイムパーミッション


    // The photo's Uri outlives the activity being recreated while the camera app is open.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("cameraUri", cameraUri)
    }

    override fun onDestroy() {
        super.onDestroy()
        realm.close()
    }

    /**
     * cameraUri is restored before setViews, so a camera result delivered after recreation can
     * still find the photo.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cameraUri = savedInstanceState?.getParcelable("cameraUri")

        setViews()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.show_item_menu, menu)
        return true
    }

    /**
     * The result compares a non-null item with null, so it is always true. Every menu selection
     * counts as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = item.also {
        when (it.itemId) {
            //パスワード削除
            R.id.action1 -> {alert("パスワードの削除") {
                title = "本当に削除しますか？"
                positiveButton(android.R.string.yes) {
                    realm.executeTransaction {
                        // Removes the first record matching receiveId inside the transaction, then
                        // closes the screen.
                        realm.where(PsItemList::class.java).equalTo("id", receiveId).findAll().deleteFromRealm(0)
                        finish()
                    }
                }
                negativeButton(android.R.string.no) {}
            }.show()}
            //Home画面に戻るボタン
            else -> finish()
        }
    } != null
}
