/*
 * Lets the user compose a new password entry and save it to Realm as a PsItemList holding one
 * PsItem, built from the text fields, the current category in prefs and two optional image URIs.
 * The entry can be prefilled from ServiceListActivity, which sets the name, URL, icon and a
 * derived id. A category is picked in SelectCategory, and images come from the gallery or, after a
 * PermissionsDispatcher check, the camera. Every child screen reports back through
 * onActivityResult, keyed on request codes, and the chosen values wait in fields until the save
 * button calls registPass. The activity owns one Realm instance from construction until onDestroy
 * closes it.
 */
package jp.privara.lab.passmanager

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import io.realm.Realm

import java.util.Date
import java.util.UUID

import jp.privara.lab.passmanager.API.ServiceListItem
import jp.privara.lab.passmanager.Activity.InapppurchaseActivity
import jp.privara.lab.passmanager.Activity.SelectCategory
import jp.privara.lab.passmanager.Activity.ServiceListActivity
import jp.privara.lab.passmanager.Enum.MediaRequestType
import jp.privara.lab.passmanager.Extensions.setImageByGlide
import jp.privara.lab.passmanager.Extensions.startActivityForResultCamera
import jp.privara.lab.passmanager.Extensions.startGalleryActivityForResult
import jp.privara.lab.passmanager.Model.PassCategories
import jp.privara.lab.passmanager.Model.PsItem
import jp.privara.lab.passmanager.Model.PsItemList
import jp.privara.lab.passmanager.Provider.CameraProvider
import jp.privara.lab.passmanager.Provider.CreatePasswordProvider
import jp.privara.lab.passmanager.Provider.InapppurchaseLimitProvider
import jp.privara.lab.passmanager.Provider.InapppurchaseLimitStatus
import jp.privara.lab.passmanager.Provider.InapppurchaseLimitType

import kotlinx.android.synthetic.main.activity_input_pass_item.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

@RuntimePermissions
class InputPassItem : AppCompatActivity() {
    /**
     * Opened when the activity object is built and closed in onDestroy. Every query and the save
     * transaction use this one instance, so it must not be touched after onDestroy.
     */
    private var realm = Realm.getDefaultInstance()
    /**
     * File target of the latest camera launch. It is saved and restored across recreation by
     * onSaveInstanceState and onCreate.
     */
    private var cameraUri: Uri? = null
    /**
     * Request code for SelectCategory; an OK result makes onActivityResult re-read the category.
     */
    private val REQUEST_CODE = 2
    /**
     * Request code for ServiceListActivity, whose result carries the chosen id under the key "id".
     */
    private val REQUEST_PASS_LIST_CODE = 3
    /**
     * Primary key for the saved PsItemList. While it is empty, registPass generates a random UUID;
     * setPassItem may already have set a service-based id.
     */
    private var passItemId:String = ""
    /**
     * Icon URI or image URL as text, stored on the PsItem. It stays empty when no icon is chosen.
     */
    private var passItemImageIcon:String = ""
    /**
     * Memo image URI as text, set only by the memo gallery and camera branches. It stays empty
     * when none is chosen.
     */
    private var passItemImageUri1:String = ""
    /**
     * Image slot the next pick is for. showSelectSetImageAlert sets it, and showCamera uses its
     * rawValue as the request code, so the camera result reaches the matching onActivityResult
     * branch.
     */
    private var mediaRequestType = MediaRequestType.CameraIntputIcon
    /**
     * Free quota shown in the trial alert. With 4 uses recorded in prefs, the message says 11
     * remain.
     */
    val freeAutoCreatePassCount = 15

    // ========================================
    // Function
    // ========================================

    private fun registPass() {
        // Writes the list row and its single PsItem in one transaction, so they are stored
        // together. createObject with a primary key that already exists in Realm throws, so each
        // save needs a new id.
        realm.executeTransaction {
            if (passItemId.isEmpty()) {
                passItemId = UUID.randomUUID().toString()
            }
            val asset = it.createObject(PsItemList::class.java, passItemId)
            asset.name = nameEditText.text.toString().trim()
            // Stores the current category id from prefs, the same value the save button checks for
            // emptiness.
            asset.categoryLarge = prefs.nowCategoryId.toString().trim()
            asset.passItem.add(
                PsItem(
                    id = passItemId,
                    name = nameEditText.text.toString().trim(),
                    password = passwordEditText.text.toString().trim(),
                    account = accountEditText.text.toString().trim(),
                    url = urlEditText.text.toString().trim(),
                    imageIcon = passItemImageIcon,
                    imageUri1 = passItemImageUri1,
                    memo = memoEditText.text.toString().trim()
                )
            )
            // All three timestamps get the save time, so a new entry starts with equal dates.
            asset.createdAt = Date()
            asset.lastActionDate = Date()
            asset.lastModify = Date()
        }
    }

    /**
     * Runs once from onCreate. It shows a prompt label when no category is set, and otherwise the
     * stored category's name.
     */
    private fun setCategoryButton() {
        if(prefs.nowCategoryId!!.isEmpty()){
            editCategoryButton.text = "カテゴリを選択してください"
            return
        }
        val categories = realm.where(PassCategories::class.java).equalTo("id", prefs.nowCategoryId).findAll()
        editCategoryButton.text = categories.first()?.name
    }

    /**
     * Used after SelectCategory returns OK. It reads the id from prefs rather than from the result
     * intent, and leaves the label unchanged when no category row matches.
     */
    private fun setCategoryTitle() {
        val categories = realm.where(PassCategories::class.java).equalTo("id", prefs.nowCategoryId).findAll()
        if(categories.isEmpty()){
            return
        }
        editCategoryButton.text = categories.first()?.name
    }

    private fun setPassItem(passItemId: String) {
        // An id with no matching ServiceListItem is taken as a free-text name. In that case only
        // the name field is filled, and passItemId stays as it was.
        val services = realm.where(ServiceListItem::class.java).equalTo("id", passItemId).findAll()
        if (services.isEmpty()) {
            nameEditText.setText(passItemId)
            return
        }

        services.first()?.login_url?.let {
            urlEditText.setText(it)
        }
        services.first()?.id?.let {
            // Appending "__" and a UUID keeps the key unique: service id s1 becomes s1__ followed
            // by a random UUID, so the same service can be saved more than once.
            this.passItemId = it + "__" + UUID.randomUUID().toString()
        }
        services.first()?.name?.let {
            nameEditText.setText(it)
        }

        // The remote image URL becomes the icon, and the camera placeholder drawable is cleared so
        // it no longer overlays the loaded image.
        services.first()?.image_url?.let {
            inputIconImageView.setImageByGlide(it)
            imageViewCameraIcon2.setImageDrawable(null)
            passItemImageIcon = it
        }
    }

    //ツールバーセットアップ
    private fun setToolBar() {
        //ツールバーをサポートアクションバーとする
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        //サポートアクションバーを取得
        supportActionBar?.also {
            //戻るボタンの作成
            it.setDisplayHomeAsUpEnabled(true)
            //ボタンを有効化
            it.setHomeButtonEnabled(true)
        }
    }

    /**
     *  画像登録方法選択アラート
     */
    private fun showSelectSetImageAlert(mediaRequestType: MediaRequestType) {
        // Stored before the alert, so the camera path, which runs later through the permission
        // callbacks, still knows the target slot.
        this.mediaRequestType = mediaRequestType
        alert("画像の登録方法を選択してください") {
            title = "画像の登録方法"
            positiveButton("カメラで撮影") {
                // Goes through the generated permission check; showCamera runs only once the
                // storage permission is granted.
                showCameraWithPermissionCheck()
            }
            neutralPressed("キャンセル") {
                println("キャンセル")
            }
            negativeButton("ライブラリから選択") {
                // The gallery request codes must match the branches in
                // onActivityResult that store the icon and the memo image.
                when(mediaRequestType){
                    MediaRequestType.CameraIntputIcon       -> startGalleryActivityForResult(
                        requestCode = RequestCode.GalleryInputIcon
                    )
                    MediaRequestType.CameraIntputMemo1      -> startGalleryActivityForResult(
                        requestCode = RequestCode.GalleryIntputMemo1
                    )
                    else -> {}
                }
            }
        }.show()
    }

    private fun toTop() {
        // The caller receives ResultCode.UPDATE_PASS_ITEM with an empty intent.
        setResult(ResultCode.UPDATE_PASS_ITEM, Intent())
        finish()
    }

    /**
     * A denial offers to ask again. OK restarts the whole permission check, and No leaves the
     * image unchanged.
     */
    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onCameraDenied() {
        alert("カメラを許可するか選択してください") {
            title = "カメラを許可しますか？"
            positiveButton(android.R.string.ok) {
                showCameraWithPermissionCheck()
            }
            negativeButton(android.R.string.no) { }
        }.show()
    }

    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun showCamera() {
        cameraUri = CameraProvider.cameraUri()
        cameraUri?.let {
            // The camera branches read the image URI from cameraUri rather than from
            // the returned intent, so it is kept in a field.
            startActivityForResultCamera(it, mediaRequestType.rawValue)
        }
    }

    @OnShowRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun showRationaleForCamera(request: PermissionRequest) {
        // Proceeds straight to the system dialog without showing a rationale of its own.
        request.proceed()
    }

    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onCameraNeverAskAgain() {
        // Shows the same prompt as onCameraDenied, and OK runs the permission check again.
        alert("カメラを許可するか選択してください") {
            title = "カメラを許可しますか？"
            positiveButton(android.R.string.ok) {
                showCameraWithPermissionCheck()
            }
            negativeButton(android.R.string.no) { }
        }.show()
    }

    // ========================================
    // System Interface Function
    // ========================================

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to the PermissionsDispatcher-generated extension, which calls
        // showCamera, onCameraDenied or onCameraNeverAskAgain. Without this call, a granted
        // permission would never open the camera.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Kotlin when takes the first matching branch. The camera rawValues must therefore differ
        // from 2, 3 and the gallery RequestCode values, or their results would go to the wrong
        // handler.
        when(requestCode){
            REQUEST_CODE           -> {
                if (RESULT_OK == resultCode) {
                    setCategoryTitle()
                }
            }
            REQUEST_PASS_LIST_CODE -> {
                if (RESULT_OK == resultCode && data != null) {
                    // A missing "id" extra is ignored.
                    data.getStringExtra("id")?.let{ setPassItem(it) }
                }
            }

            //画像
            RequestCode.GalleryInputIcon -> {
                data?.let {
                    // A cancelled pick returns from the whole method, leaving the previous icon in
                    // place.
                    if (resultCode != RESULT_OK) return
                    it.data?.let {
                        println(it)
                        passItemImageIcon = it.toString()
                        inputIconImageView.setImageByGlide(data.data)
                    }
                }

            }
            MediaRequestType.CameraIntputIcon.rawValue -> {
                if (resultCode != RESULT_OK) return
                cameraUri?.let {
                    // Icon and memo image are independent: this branch changes only
                    // passItemImageIcon, and the memo branch changes only passItemImageUri1.
                    passItemImageIcon = it.toString()
                    inputIconImageView.setImageByGlide(it)
                }!!
            }

            RequestCode.GalleryIntputMemo1 -> {
                data?.let {
                    if (resultCode != RESULT_OK) return
                    it.data?.let {
                        println(it)
                        passItemImageUri1 = it.toString()
                        inputMemoImageView1.setImageByGlide(data.data)
                    }
                }

            }
            MediaRequestType.CameraIntputMemo1.rawValue -> {
                if (resultCode != RESULT_OK) return
                cameraUri?.let {
                    passItemImageUri1 = it.toString()
                    inputMemoImageView1.setImageByGlide(it)
                }!!
            }
        }
    }

    // The photo's Uri outlives the activity being recreated while the camera app is open.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("cameraUri", cameraUri)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the instance opened at field initialisation, so Realm resources are not held
        // after the activity is gone.
        realm.close()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before anything else, so a camera result delivered after recreation finds the
        // file URI.
        cameraUri = savedInstanceState?.getParcelable("cameraUri")
        setContentView(R.layout.activity_input_pass_item)
        setSupportActionBar(toolbar)

        inputAutoCreatePassButton.setOnClickListener {
            // The status decides the flow. Paid fills the password at once, Finish only offers the
            // purchase screen, and TestUse offers either the purchase or one trial generation.
            val status = InapppurchaseLimitProvider.useStatus(InapppurchaseLimitType.AutoCreatePassword)
            when(status){
                InapppurchaseLimitStatus.Paid        -> {
                    passwordEditText.setText(CreatePasswordProvider.put())
                }
                InapppurchaseLimitStatus.Finish      -> {
                    alert("この機能は課金が必要です") {
                        title = "パスワード作成機能制限"
                        positiveButton("課金してみる") {
                            startActivity<InapppurchaseActivity>()
                        }
                        neutralPressed("今はいい") { }
                    }.show()
                }
                InapppurchaseLimitStatus.TestUse     -> {
                    // The remaining count is computed when the alert is built: with 15 recorded
                    // uses, the message shows 0.
                    alert("この機能は課金が必要です。あと${freeAutoCreatePassCount - prefs.useAutoCreatePassCount}回追加できます") {
                        title = "パスワード作成機能制限"
                        positiveButton("課金してみる") {
                            startActivity<InapppurchaseActivity>()
                        }
                        neutralPressed("お試しで使う") {
                            passwordEditText.setText(CreatePasswordProvider.put())
                        }
                    }.show()
                }
            }
        }


        editPassItem.setOnClickListener {
            // An empty category id blocks saving with a toast, and nothing is written.
            val length = prefs.nowCategoryId.toString().length
            if (length == 0) {
                //カテゴリー未選択
                Toast.makeText(applicationContext, "カテゴリーを設定してください", Toast.LENGTH_LONG).show()
            } else {
                // Requires http, https or ftp, then ://, then one or more characters from the
                // allowed set up to the end. The ^ and $ anchors make containsMatchIn test the
                // whole text, so a value without a scheme, or one containing a space, is rejected.
                val regex = Regex("^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$")
                when {
                    // The URL is optional. An empty one skips validation, and the entry is saved
                    // and the screen closed straight away.
                    urlEditText.text.toString().isEmpty()                  -> {
                        //スキップ
                        registPass()
                        toTop()
                        return@setOnClickListener
                    }
                    // A malformed URL leaves the screen open with the input intact, so the user
                    // can correct it.
                    !regex.containsMatchIn(urlEditText.text.toString()) -> {
                        //URLフォーマット外
                        Toast.makeText(applicationContext, "URLの形式ではないようです", Toast.LENGTH_LONG).show()
                        return@setOnClickListener
                    }
                    else                                                   -> {
                        //OK:正常　登録処理実行
                        //パス登録
                        registPass()
                        toTop()
                    }
                }
            }
        }

        editCategoryButton.setOnClickListener {
            val intent = Intent(this, SelectCategory::class.java)
            startActivityForResult(intent, REQUEST_CODE)
        }

        inputImageButton.setOnClickListener {
            showSelectSetImageAlert(MediaRequestType.CameraIntputIcon)
        }
        editPassImage1Button.setOnClickListener {
            showSelectSetImageAlert(MediaRequestType.CameraIntputMemo1)
        }

        inputPassButton.setOnClickListener {
            startActivityForResult<ServiceListActivity>(REQUEST_PASS_LIST_CODE)
        }

        // The category label is set from prefs at start-up, and setToolBar then enables the up
        // button.
        setCategoryButton()
        setToolBar()
    }
}
