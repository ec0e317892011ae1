/*
 * Shows the app settings screen: it inflates the layout, fills a RecyclerView with a fixed list of
 * AppSetting rows, and loads a banner ad unless prefs marks ads as removed. It also writes every
 * password entry from RealmProvider to a CSV file in the external Download folder. That export
 * runs only through showCamera, which the permission dispatcher calls once WRITE_EXTERNAL_STORAGE
 * is granted. When the permission is refused, an alert offers to run the permission check again.
 * The list and the ad both read view!!, so they are set up from onViewCreated rather than earlier.
 */
package jp.privara.lab.passmanager.Fragment

import android.Manifest
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.UUID

import jp.privara.lab.passmanager.Adapter.AppSettingRecyclerAdapter
import jp.privara.lab.passmanager.Extensions.DATE_PATTERN
import jp.privara.lab.passmanager.Extensions.toCsvField
import jp.privara.lab.passmanager.Model.AppSetting
import jp.privara.lab.passmanager.prefs
import jp.privara.lab.passmanager.Provider.RealmProvider
import jp.privara.lab.passmanager.R

import org.jetbrains.anko.alert

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

/**
 * A simple [Fragment] subclass.
 *
 */

@RuntimePermissions
class AppSettingFragment : Fragment() {
    /**
     * Writes one header row and then one row per password entry, with 11 comma-separated columns,
     * to Download/passManager_data_<random UUID>.csv, and reports the outcome in a toast.
     */
    private fun savePassItemToCsv() {
        try {
            // PrintWriterオブジェクトの作成
            val path = Environment.getExternalStorageDirectory().path + "/Download/passManager_data_" + UUID.randomUUID() + ".csv"
            // Opening the FileWriter already creates the file, and false truncates any existing
            // file of that name; the random UUID keeps each export in a new file.
            val file = FileWriter(path, false)
            val bw = BufferedWriter(file)
            val pw = PrintWriter(bw)

            // The !! requires the provider to return a list rather than null.
            val result = RealmProvider.getPassItemList()!!
            // With no entries, the file created above would stay empty, so it is closed and
            // deleted before returning.
            if (result.isEmpty()) {
                Toast.makeText(this.context, "保存するパスワードがありません", Toast.LENGTH_LONG).show()
                pw.close()
                File(path).delete()
                return
            }

            // The header order must match the field order of each row in the loop below: three
            // entry fields, five fields from the first passItem, and three dates.
            pw.print("id"); pw.print(",")
            pw.print("name"); pw.print(",")
            pw.print("categoryLarge"); pw.print(",")
            pw.print("passItemGroupId"); pw.print(",")
            pw.print("passItemPassword"); pw.print(",")
            pw.print("passItemAccount"); pw.print(",")
            pw.print("passItemUrl"); pw.print(",")
            pw.print("passItemMemo"); pw.print(",")
            pw.print("createdAt"); pw.print(",")
            pw.print("lastModify"); pw.print(",")
            pw.print("lastActionDate"); pw.println()

            // A single formatter built from DATE_PATTERN is reused for all three date columns of
            // every row.
            val date = SimpleDateFormat(DATE_PATTERN)
            for (i in result) {
                pw.print(i.id.toCsvField()); pw.print(",")
                pw.print(i.name.toCsvField()); pw.print(",")
                pw.print(i.categoryLarge.toCsvField()); pw.print(",")
                // Only the first passItem of each entry is exported; ?. passes null on to
                // toCsvField when that element is null.
                pw.print(i.passItem.first()?.groupId.toCsvField()); pw.print(",")
                pw.print(i.passItem.first()?.password.toCsvField()); pw.print(",")
                pw.print(i.passItem.first()?.account.toCsvField()); pw.print(",")
                pw.print(i.passItem.first()?.url.toCsvField()); pw.print(",")
                pw.print(i.passItem.first()?.memo.toCsvField()); pw.print(",")
                // Dates bypass toCsvField; when the date or passItem is null, print receives a
                // null String and writes the text "null".
                pw.print(i.passItem.first()?.createdAt?.let(date::format)); pw.print(",")
                pw.print(i.passItem.first()?.lastModify?.let(date::format)); pw.print(",")
                pw.print(i.passItem.first()?.lastActionDate?.let(date::format)); pw.println()
            }

            // ファイルに書き出し
            pw.close()
            // Shown only after close() has flushed the buffered writers to the file.
            Toast.makeText(this.context, "csv書き出しに成功しました！（ ファイルパス /Download へ保存 ）", Toast.LENGTH_LONG)
                .show()

        } catch (e: IOException) {
            // Only IOException is caught here; the stack trace goes to the log and a failure toast
            // is shown.
            e.printStackTrace()
            Toast.makeText(this.context, "csv書き出しに失敗しました", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * アプリ内広告読み込み処理
     */
    private fun setAd() {
        // 広告削除済みの場合、処理を行わない
        if (prefs.isDeleteAd) {
            // Once ads are removed, the AdView is left without a request.
            return
        }

        // アプリ内広告の初回読み込み
        val listAdRequest = AdRequest.Builder().build()
        // view!! requires the fragment's view to exist, which is why this runs from onViewCreated.
        view!!.findViewById<AdView>(R.id.appSettingAdViewFlagment)
            .loadAd(listAdRequest)
    }


    /**
     * Builds the nine settings rows in display order; type ("switch", "none" or "arrow") is passed
     * to AppSettingRecyclerAdapter with each row.
     */
    private fun setUpRecyclerView() {
        // アプリ設定召喚
        val appSettingArray = ArrayList<AppSetting>().apply {
            add(AppSetting(name = "パスコードを求める", description = "dds", url = "f", type = "switch"))
            add(AppSetting(name = "アプリを離れた3分後にパスコードロック", description = "dds", url = "f", type = "switch"))
            add(AppSetting(name = "起動パスコードを変更する", description = "dds", url = "f", type = "none"))
            add(
                AppSetting(
                    name = "CSV形式でバックアップデータを書き出す", description = "dds", url = "f",
                    type = "none"
                )
            )
            add(AppSetting(name = "CSV形式で読み込む", description = "dds", url = "f", type = "none"))
            add(AppSetting(name = "アプリの使い方", description = "dds", url = "f", type = "none"))
            add(AppSetting(name = "よくある質問", description = "dds", url = "f", type = "none"))
            add(AppSetting(name = "プライバシーポリシー", description = "dds", url = "f", type = "arrow"))
            add(AppSetting(name = "バージョン1.2.4", description = "dds", url = "f", type = "none"))
        }

        // RecyclerView 作成
        view!!.findViewById<RecyclerView>(R.id.recyclerView).apply {
            // LayoutManager設定
            layoutManager = LinearLayoutManager(this@AppSettingFragment.context)
            // context!! requires the fragment to be attached to its host.
            adapter = AppSettingRecyclerAdapter(this@AppSettingFragment.context!!, appSettingArray)
            // The row count never changes after setup, so the RecyclerView can skip re-measuring
            // itself when items change.
            setHasFixedSize(true)
            addItemDecoration(DividerItemDecoration(this@AppSettingFragment.context, LinearLayoutManager.VERTICAL))
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_app_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpRecyclerView()
        setAd()
    }

    /**
     * Passes the result to the two-argument extension in the dispatcher file, which only handles
     * REQUEST_SHOWCAMERA.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * Called only once WRITE_EXTERNAL_STORAGE is granted, either directly or after the request
     * result; it starts the CSV export.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun showCamera() {
        savePassItemToCsv()
    }

    @OnShowRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun showRationaleForCamera(request: PermissionRequest) {
        // No explanation is shown to the user; the system permission request starts straight away.
        request.proceed()
    }

    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onCameraDenied() {
        // OK runs the permission check again and may start the export; the negative button closes
        // the alert and does nothing else.
        activity?.alert("ストレージにアクセス許可するか選択してください") {
            title = "ストレージにアクセスを許可しますか？"
            positiveButton(android.R.string.ok) {
                this@AppSettingFragment.showCameraWithPermissionCheck()
            }
            negativeButton(android.R.string.no) {

            }
        }?.show()
    }

    /**
     * Shows the same alert as a plain denial, and its OK button also runs the permission check
     * again.
     */
    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onCameraNeverAskAgain() {
        activity?.alert("ストレージにアクセス許可するか選択してください") {
            title = "ストレージにアクセスを許可しますか？"
            positiveButton(android.R.string.ok) {
                this@AppSettingFragment.showCameraWithPermissionCheck()
            }
            negativeButton(android.R.string.no) {

            }
        }?.show()
    }
}
