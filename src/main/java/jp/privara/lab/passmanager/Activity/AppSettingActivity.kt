/*
 * A settings screen that shows a fixed list of rows and sends taps on them by position: one opens
 * the passcode editor, one starts a CSV export behind a storage-permission check. onActivityResult
 * handles a CSV import: it deletes every PsItemList in Realm, then creates one list with one
 * PsItem for each data row. Export writes the same eleven columns that import reads, so a file
 * this screen writes can be read back. One Realm instance is opened when the activity is built, is
 * used by the import, and is closed in onDestroy.
 */
package jp.privara.lab.passmanager.Activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import io.realm.Realm

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.UUID

import jp.privara.lab.passmanager.API.ServiceListItem
import jp.privara.lab.passmanager.Adapter.AppSettingActivityInterface
import jp.privara.lab.passmanager.Adapter.AppSettingRecyclerAdapter
import jp.privara.lab.passmanager.Extensions.DATE_PATTERN
import jp.privara.lab.passmanager.Extensions.readCsvLine
import jp.privara.lab.passmanager.Extensions.splitCsv
import jp.privara.lab.passmanager.Extensions.toCsvField
import jp.privara.lab.passmanager.Extensions.toDate
import jp.privara.lab.passmanager.Model.AppSetting
import jp.privara.lab.passmanager.Model.PsItem
import jp.privara.lab.passmanager.Model.PsItemList
import jp.privara.lab.passmanager.prefs
import jp.privara.lab.passmanager.Provider.RealmProvider
import jp.privara.lab.passmanager.R

import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

@RuntimePermissions
class AppSettingActivity : AppCompatActivity(), AppSettingActivityInterface{

    /**
     * Shows the toolbar's up arrow, so the user can return to the previous screen.
     */
    private fun setToolBar(){
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
    }

    /**
     * The order of these rows fixes the positions that toActivity checks: 1 changes the launch
     * passcode, 2 exports CSV and 3 imports CSV. Each row's type string is passed to the adapter
     * along with the row.
     */
    private fun setUpRecyclerView(){

        var appSettings:ArrayList<AppSetting> = ArrayList()

        appSettings.add(AppSetting(name = "パスコードを求める", description = "dds", url = "f", type = "switch"))
        appSettings.add(AppSetting(name = "起動パスコードを変更する", description = "dds", url = "f", type = "arrow"))
        appSettings.add(AppSetting(name = "CSV形式でバックアップデータを書き出す", description = "dds", url = "f", type = "arrow"))
        appSettings.add(AppSetting(name = "CSV形式で読み込む(iOSのデータは今後対応)", description = "dds", url = "f", type = "arrow"))
        appSettings.add(AppSetting(name = "アプリの使い方", description = "dds", url = "f", type = "arrow"))
        appSettings.add(AppSetting(name = "よくある質問", description = "dds", url = "f", type = "arrow"))
        appSettings.add(AppSetting(name = "利用規約・プライバシーポリシー", description = "dds", url = "f", type = "arrow"))
        appSettings.add(AppSetting(name = "バージョン1.9.1", description = "dds", url = "f", type = "none"))

        // A vertical list with a divider after each row; the list holds a fixed set of rows, so
        // setHasFixedSize is set.
        findViewById<RecyclerView>(R.id.recyclerView).run {
            layoutManager = LinearLayoutManager(this@AppSettingActivity)
            adapter = AppSettingRecyclerAdapter(this@AppSettingActivity,appSettings)
            setHasFixedSize(true)
            addItemDecoration(DividerItemDecoration(this@AppSettingActivity,DividerItemDecoration.VERTICAL))
        }
    }

    private fun setAd(){
        // Ads are not loaded once the isDeleteAd preference is set.
        if(prefs.isDeleteAd){ return }
        val request = AdRequest.Builder().build()
        findViewById<AdView>(R.id.appSettingAdView).loadAd(request)
    }

    /**
     * Request code that onActivityResult matches before it treats a returned Intent as a chosen
     * CSV file.
     */
    private val REQUEST_OPEN_FILE = 1001

    /**
     * Called by the adapter with the tapped row's position; positions not matched here do nothing.
     */
    override fun toActivity(position: Int?) {
        if(position == 1){ startActivity<EditPassCodeActivity>() }
        if(position == 2) {
            if(prefs.isAutoLogin) {
                // This asks for WRITE_EXTERNAL_STORAGE when needed and runs showCamera, which does
                // the export, once the permission is granted.
                showCameraWithPermissionCheck()
            }else{
                showCameraWithPermissionCheck()
            }
        }
        if(position == 3) {
            if(prefs.isAutoLogin) {
            }else{
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the Realm that was opened when the activity was built.
        realm.close()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_setting)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        setToolBar()
        setUpRecyclerView()
        setAd()
    }

    /**
     * Opened in a property initializer, so it exists before onCreate runs and stays open until
     * onDestroy.
     */
    private val realm: Realm = Realm.getDefaultInstance()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other result, including a cancelled picker, leaves the data unchanged.
        if (requestCode == REQUEST_OPEN_FILE && resultCode == Activity.RESULT_OK) {
            val inputStream: InputStream? = contentResolver.openInputStream(Uri.parse(data?.dataString))
            val inputStreamReader = InputStreamReader(inputStream)
            val bufferedReader = BufferedReader(inputStreamReader)
            var line: String
            // Every list is deleted before any row is read, so the import replaces all data. A
            // file that holds only the header still clears everything.
            val deleteItems = realm.where(PsItemList::class.java).findAll()
            realm.executeTransaction {
                deleteItems.deleteAllFromRealm()
            }

            // The index is used only to skip the header line; the loop ends when readCsvLine
            // returns null at the end of the file.
            for (i in 0..Int.MAX_VALUE) {
                line = bufferedReader.readCsvLine() ?: break
                // the first line is the CSV header
                if (i == 0){ continue }

                val csv: List<String> = line.splitCsv()


                val passItemList = PsItemList()
                val psItem = PsItem()

                var column = 0
                // column counts fields from 0. In the row "a1,Mail,x,g,pw,me,..." field 4 ("pw")
                // becomes the password. A short row leaves the later fields at their defaults, and
                // fields after index 10 are ignored.
                for (word in csv) {
                    when (column){
                        0 -> passItemList.id = word
                        1 -> passItemList.name = word
                        2 -> passItemList.categoryLarge = word
                        // The file's group-id field is not read; the item takes the row's id from
                        // column 0.
                        3 -> psItem.id = passItemList.id
                        4 -> psItem.password = word
                        5 -> psItem.account = word
                        6 -> psItem.url = word
                        7 -> psItem.memo = word
                        // A date that toDate cannot parse is replaced by the time of the import.
                        8 -> psItem.createdAt = word.toDate() ?: Date()
                        9 -> psItem.lastModify = word.toDate() ?: Date()
                        10 -> psItem.lastActionDate = word.toDate() ?: Date()
                    }
                    column++
                }


                // The icon is taken from the ServiceListItem whose id equals the row's id, and is
                // left empty when there is no match.
                val results = realm.where(ServiceListItem::class.java).equalTo("id", passItemList.id).findAll()

                if (results.isEmpty()) {
                    psItem.imageIcon = ""
                } else {
                    val element = results.first()
                    psItem.imageIcon = element?.image_url
                }

                // Each row is written in its own transaction, so rows stored before a later
                // failure remain stored.
                realm.executeTransaction { realm ->

                    val newPassItemList: PsItemList = realm.createObject(
                        PsItemList::class.java,
                        passItemList.id
                    )
                    newPassItemList.name = passItemList.name
                    // The category read from column 2 is not stored. The completion toast tells
                    // the user to view the "all" category to find imported entries.
                    newPassItemList.categoryLarge = ""
                    // The new PsItem gets no dates here; the three parsed dates are set on the
                    // list just below.
                    newPassItemList.passItem.add(PsItem(
                        groupId = passItemList.id,
                        name = passItemList.name,
                        password = psItem.password,
                        account = psItem.account,
                        url = psItem.url,
                        imageIcon = psItem.imageIcon,
                        memo = psItem.memo,
                        imageUri1 = ""
                    ))

                    newPassItemList.createdAt = psItem.createdAt
                    newPassItemList.lastActionDate = psItem.lastActionDate
                    newPassItemList.lastModify = psItem.lastModify

                }
            }
            bufferedReader.close()

            Toast.makeText(
                getApplicationContext(),
                "CSVファイルの読み込みが完了しました！(カテゴリーを「すべて」にして確認ください)",
                Toast.LENGTH_LONG
            ).show()


        }
    }

    /**
     * The name says camera, but this runs the CSV export once the storage permission has been
     * granted.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun showCamera() {
        savePassItemToCsv()
    }


    @OnShowRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun showRationaleForCamera(request: PermissionRequest) {
        // The request goes ahead at once, without showing a rationale to the user.
        request.proceed()
    }


    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onCameraDenied() {
        // Pressing OK asks for the permission again; pressing No leaves the screen as it is.
        alert("ストレージにアクセス許可するか選択してください") {
            title = "ストレージにアクセスを許可しますか？"
            positiveButton(android.R.string.ok) { showCameraWithPermissionCheck() }
            negativeButton(android.R.string.no) { }
        }.show()
    }

    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onCameraNeverAskAgain() {
        alert("ストレージにアクセス許可するか選択してください") {
            title = "ストレージにアクセスを許可しますか？"
            positiveButton(android.R.string.ok) { showCameraWithPermissionCheck() }
            negativeButton(android.R.string.no) { }
        }.show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the result to the generated dispatcher, which then calls showCamera or one of the
        // denied handlers.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    fun savePassItemToCsv() {

        // The file goes to the Download folder at the root of external storage.
        val directory = Environment.getExternalStorageDirectory()

        val saveDir = "/Download"

        // A random UUID in the name means each export creates a new file and never overwrites an
        // earlier one.
        val fileName = "passManager_data_${UUID.randomUUID()}.csv"

        val path = directory.path + saveDir + "/" + fileName

        try {

            // append is false, so the file is truncated or created, and it exists from this point
            // on.
            val fileWriter = FileWriter(path, false)

            val bufferedWriter = BufferedWriter(fileWriter)

            val printWriter = PrintWriter(bufferedWriter)

            val passItemList = RealmProvider.getPassItemList()

            // When there is nothing to save, the empty file just created is closed and deleted
            // before returning.
            if (passItemList!!.isEmpty()) {
                Toast.makeText(
                    getApplicationContext(),
                    "保存するパスワードがありません",
                    Toast.LENGTH_LONG
                ).show()
                printWriter.close()
                File(path).delete()
                return
            }

            // The header lists the eleven columns in the order that onActivityResult reads them
            // back.
            printWriter.print("id")
            printWriter.print(",")
            printWriter.print("name")
            printWriter.print(",")
            printWriter.print("categoryLarge")
            printWriter.print(",")
            printWriter.print("passItemGroupId")
            printWriter.print(",")
            printWriter.print("passItemPassword")
            printWriter.print(",")
            printWriter.print("passItemAccount")
            printWriter.print(",")
            printWriter.print("passItemUrl")
            printWriter.print(",")
            printWriter.print("passItemMemo")
            printWriter.print(",")
            printWriter.print("createdAt")
            printWriter.print(",")
            printWriter.print("lastModify")
            printWriter.print(",")
            printWriter.print("lastActionDate")
            printWriter.println()

            // Dates are formatted with DATE_PATTERN, the same constant the import imports beside
            // toDate.
            val date = SimpleDateFormat(DATE_PATTERN)
            for (repository in passItemList) {

                printWriter.print(repository.id.toCsvField())
                printWriter.print(",")
                printWriter.print(repository.name.toCsvField())
                printWriter.print(",")
                printWriter.print(repository.categoryLarge.toCsvField())
                printWriter.print(",")

                // Only the first PsItem of each list is exported, and that item supplies the last
                // eight columns.
                printWriter.print(repository.passItem.first()?.groupId.toCsvField())
                printWriter.print(",")

                printWriter.print(repository.passItem.first()?.password.toCsvField())
                printWriter.print(",")

                printWriter.print(repository.passItem.first()?.account.toCsvField())
                printWriter.print(",")

                printWriter.print(repository.passItem.first()?.url.toCsvField())
                printWriter.print(",")

                printWriter.print(repository.passItem.first()?.memo.toCsvField())
                printWriter.print(",")

                // Dates are not passed through toCsvField. A missing date makes print write the
                // text "null", which the import then turns into the import time if toDate cannot
                // parse it.
                printWriter.print(repository.passItem.first()?.createdAt?.let(date::format))
                printWriter.print(",")

                printWriter.print(repository.passItem.first()?.lastModify?.let(date::format))
                printWriter.print(",")

                printWriter.print(repository.passItem.first()?.lastActionDate?.let(date::format))
                printWriter.println()

            }

            // Closing flushes the buffered writers; without it the file could be left incomplete.
            printWriter.close()


            Toast.makeText(
                getApplicationContext(),
                "csv書き出しに成功しました！（ ファイルパス /Download へ保存 ）",
                Toast.LENGTH_LONG
            ).show()

        } catch (e: IOException) {
            // Only IOException is caught here; the toast reports that writing the file failed.
            e.printStackTrace()
            Toast.makeText(getApplicationContext(), "csv書き出しに失敗しました", Toast.LENGTH_LONG).show()
        }

    }

}
