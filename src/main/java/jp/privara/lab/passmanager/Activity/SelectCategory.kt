/*
 * Shows the saved password categories from Realm in a list, newest first, and lets the user pick
 * one, add one, or move, rename or delete one from each row's spinner. One Realm instance is
 * opened when the activity is built and closed in onDestroy. onCreate fills the live results
 * through setUpRecyclerView before any button press can read them. The adapter calls back into
 * selectedItem and spinnerAction. A picked category goes back to the caller through
 * prefs.nowCategoryId, not through the result intent. When prefs.isAddCategory is false, adding is
 * gated by how many categories already exist.
 */
package jp.privara.lab.passmanager.Activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import java.util.Date
import jp.privara.lab.passmanager.Adapter.CategoryRecyclerViewAdapter
import jp.privara.lab.passmanager.Adapter.SelectCategoryInterface
import jp.privara.lab.passmanager.Model.PassCategories
import jp.privara.lab.passmanager.R
import jp.privara.lab.passmanager.prefs
import org.jetbrains.anko.alert
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textView

/**
 * Acts as the SelectCategoryInterface that CategoryRecyclerViewAdapter calls for row taps and
 * spinner choices.
 */
class SelectCategory : AppCompatActivity(), SelectCategoryInterface {

    /**
     * Maps spinner positions to actions for spinnerAction. Position 0, or any value not listed
     * here, matches no branch there and does nothing.
     */
    enum class EditSpinnerPosition(val position:Int){
        MOVE(1),
        EDIT(2),
        DELETE(3)
    }
    //Realmを使う準備
    val realm = Realm.getDefaultInstance()
    //Realmのデータを定義
    private lateinit var results:RealmResults<PassCategories>

    //広告表記セット
    private fun setAd(){
        //idを使って広告情報を持ってくる
        //広告を消すフラグが入っている場合
        if(prefs.isDeleteAd){
            // With the ad-removal flag set, the view is hidden and no AdRequest is built, so no ad
            // is ever loaded.
            val adView=findViewById<AdView>(R.id.adView)
            //広告をオフにしてセットしない
            adView.visibility=View.GONE
        }else{
            //リクエストを作る
            val adRequest = AdRequest.Builder().build()
            // Only this branch sends a request, so ads load only when prefs.isDeleteAd is false.
            val adView = findViewById<AdView>(R.id.adView)
            //広告を表示するようにリクエストを送る
            adView.loadAd(adRequest)
        }
    }

    //ツールバーのセット
    private fun setToolBar(){
        // Attaching the toolbar as the action bar is what makes supportActionBar non-null for the
        // block below.
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The up button enabled here leads to onSupportNavigateUp when pressed.
        supportActionBar?.apply {
            //trueにして戻るボタンを表示
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
    }

    //画面の作成時に呼ばれる
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_category)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        setToolBar()

        // This must run before the FAB can be tapped, because the limited-add branch reads
        // results.size and results is lateinit.
        setUpRecyclerView()

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            //カテゴリー追加制限をかける
            if (prefs.isAddCategory) {
            // With the add flag set, the dialog opens no matter how many categories exist.
            alert("カテゴリーを追加") {
                title = "カテゴリを追加してください"
                // Stays null until customView builds the layout below; the button lambdas read it
                // later, when the user presses a button.
                var deviceNameInput: EditText? = null
                this@alert.customView {
                    linearLayout {
                        padding = dip(16)
                        textView("カテゴリー名")
                        deviceNameInput = editText {
                            hint = "カテゴリー名を入力"
                            layoutParams = LinearLayout.LayoutParams(matchParent, WRAP_CONTENT)
                        }
                    }
                }
                positiveButton("登録する") {
                    // Shows the raw text entered, before the trim that is applied when saving.
                    val toast = Toast.makeText(this@SelectCategory,deviceNameInput?.text.toString(),Toast.LENGTH_SHORT)
                    toast.show()
                    // The insert runs inside a transaction. Only the trimmed name is passed, so
                    // every other PassCategories field keeps its constructor default.
                    realm.executeTransaction{
                        val category = PassCategories(name = deviceNameInput!!.text.toString().trim())
                        realm.insert(category)
                    }
                }
                neutralPressed("キャンセル") {
                }
            }.show()
            }else{
                // Counts every stored category, because results holds findAll with no filter.
                val adCategories =  results.size //登録済みのカテゴリー数
                        // Used only in the warning message, to show how many adds are left before
                        // the limit.
                        val addCategoryLimitCount = 5
                // Only a count of 1 or 2 gets the free add dialog. A count of 0 falls through to
                // the final purchase-only branch.
                if(adCategories  ==1||adCategories 
                    ==2){
                    //まだ表示がカテゴリ制限にかかっていない
                    alert("カテゴリーを追加") {
                        title = "カテゴリを追加してください"
                        var deviceNameInput: EditText? = null
                        this@alert.customView {
                            linearLayout {
                                padding = dip(16)
                                textView("カテゴリー名")
                                deviceNameInput = editText {
                                    hint = "カテゴリー名を入力"
                                    layoutParams = LinearLayout.LayoutParams(matchParent, WRAP_CONTENT)
                                }
                            }
                        }
                        positiveButton("登録する") {
                            val toast = Toast.makeText(this@SelectCategory,deviceNameInput?.text.toString(),Toast.LENGTH_SHORT)
                            toast.show()
                            realm.executeTransaction{
                                val category = PassCategories(name = deviceNameInput!!.text.toString().trim())
                                realm.insert(category)
                            }
                        }
                        neutralPressed("キャンセル") {
                        }
                    }.show()
                } else if (adCategories  ==3||adCategories  ==4) {
                    // Remaining adds are 5 minus the count, so 3 existing shows 2 and 4 existing
                    // shows 1.
                    alert("この機能は課金が必要です。あと${addCategoryLimitCount -adCategories}回追加できます") {
                        title = "カテゴリーを追加制限"
                        positiveButton("課金してみる") {
                            //課金ページに移動
                           startActivity<InapppurchaseActivity>()
                        }
                        // The trial choice opens the same add dialog from inside this one, so a
                        // category can still be added at 3 or 4.
                        neutralPressed("お試しで使う") {
                            alert("カテゴリーを追加") {
                                title = "カテゴリを追加してください"
                                var deviceNameInput: EditText? = null
                                this@alert.customView {
                                    linearLayout {
                                        padding = dip(16)
                                        textView("カテゴリー名")
                                        deviceNameInput = editText {
                                            hint = "カテゴリー名を入力"
                                            layoutParams = LinearLayout.LayoutParams(matchParent, WRAP_CONTENT)
                                        }
                                    }
                                }
                                positiveButton("登録する") {
                                    val toast = Toast.makeText(this@SelectCategory,deviceNameInput?.text.toString(),Toast.LENGTH_SHORT)
                                    toast.show()
                                    realm.executeTransaction{
                                        val category = PassCategories(name = deviceNameInput!!.text.toString().trim())
                                        realm.insert(category)
                                    }
                                }
                                neutralPressed("キャンセル") {
                                }
                            }.show()
                        }
                    }.show()
                }else{
                    // Reached at 0 or at 5 or more categories; here the user can only go to
                    // purchase or dismiss.
                    alert("この機能は課金が必要です") {
                        title = "カテゴリーを追加制限"
                        positiveButton("課金してみる") {
                            //課金ページに移動
                            startActivity<InapppurchaseActivity>()
                        }
                        neutralPressed("今はしない") {

                        }
                    }.show()
                }
            }
        }//ここが終わり
        // Runs after the layout is set, since findViewById needs the adView to exist.
        setAd()
    }

    //画面の終了時に呼ばれる
    override fun onDestroy() {
        super.onDestroy()
        // Closes the instance opened in the field initializer. After this, the results and any
        // managed PassCategories must not be touched.
        realm.close()
    }

    //リサイクラービューのセット
    private fun setUpRecyclerView(){
        // whereでRealmを検索するテーブルを指定
        val category = realm.where(PassCategories::class.java)
        //全件のオブジェクトの配列を取得
        results = category.findAll().sort("createdAt", Sort.DESCENDING)//並び替えもできる
        // Scrolls vertically; the list order comes from the createdAt DESCENDING sort applied
        // above.
        val categorylayoutManager = LinearLayoutManager(this)
        //realmの検索結果を渡す！
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            // Receives this activity as the callback target and the live results as its data.
            val adapter = CategoryRecyclerViewAdapter(this@SelectCategory, results)
            //レイアウトマネージャーをセットする
            layoutManager = categorylayoutManager
            //  アダプターをセットする
            setAdapter(adapter)
            //  パフォーマンスを強化
            setHasFixedSize(true)
            //  decorationを入れる
            addItemDecoration(DividerItemDecoration(this@SelectCategory, DividerItemDecoration.VERTICAL))
        }
    }

    //カテゴリータップした時の処理
    override fun selectedItem(item: String?) {
    // The intent carries no extras, so the caller learns the choice only from prefs.nowCategoryId.
    val resultIntent = Intent()
    setResult(Activity.RESULT_OK, resultIntent)
    //選択されたカテゴリーのIDと同じIDのカテゴリーを探して選択IDを更新する
    val target = realm.where(PassCategories::class.java)
    // item is compared with the id field, so the adapter is expected to pass a category id here.
    val categories = target.equalTo("id",item).findAll()
        var categoryID =categories.first()?.id
    // Becomes the current category that the caller reads after this screen finishes.
    prefs.nowCategoryId = categoryID

    finish()
}

    //スピナータップした時の処理
    //選択されたカテゴリーのIDと同じIDを持つカテゴリーを探す

    override fun spinnerAction(categoryId: String?,spinnerPosition: Int?) {
        // spinnerPosition is nullable, and a null value matches no branch.
        when(spinnerPosition) {
            // Setting createdAt to now puts the category at the top, because the list is sorted by
            // createdAt descending. For example, an old category tapped here becomes the newest
            // one.
            EditSpinnerPosition.MOVE.position -> {
                realm.executeTransaction {
                    val category = realm.where(PassCategories::class.java)
                        .equalTo("id", categoryId).findFirst()!!
                    // The date is written inside the transaction, as Realm requires for changes to
                    // managed objects.
                    category.createdAt = Date()
                    findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
                }
            }
            EditSpinnerPosition.EDIT.position -> {
                // The object is fetched outside a transaction and stays managed. Its name is
                // changed later inside executeTransaction when the button is pressed.
                val category = realm.where(PassCategories::class.java)
                    .equalTo("id", categoryId).findFirst()!!
                alert("カテゴリー名を変更") {
                    title = "カテゴリ名を入力してください"
                    var deviceNameInput: EditText? = null
                    this@alert.customView {
                        linearLayout {
                            padding = dip(16)
                            textView("カテゴリー名")
                            deviceNameInput = editText {
                                // The current name is shown only as a hint, so the field itself
                                // starts empty.
                                hint = category.name
                                layoutParams = LinearLayout.LayoutParams(matchParent, WRAP_CONTENT)
                            }
                        }
                    }
                    positiveButton("変更する") {
                        val toast = Toast.makeText(
                            this@SelectCategory,
                            deviceNameInput?.text.toString(),
                            Toast.LENGTH_SHORT
                        )
                        toast.show()

                        realm.executeTransaction {
                            // Stores the trimmed input; for example, "  Bank " becomes "Bank".
                            category.name = deviceNameInput!!.text.toString().trim()
                            //データ更新
                            findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
                        }

                    }
                    neutralPressed("キャンセル") {
                    }
                }.show()
            }

            EditSpinnerPosition.DELETE.position -> {

                val target = realm.where(PassCategories::class.java)
                // Looks the row up by id only to read its name for the protection check.
                val categories = target.equalTo("id", categoryId).findAll()
                var categoryName = categories.first()?.name
                // The category named "すべて" is never deleted; only a toast is shown.
                if (categoryName == "すべて") {
                    //toastを使って知らせる
                    Toast.makeText(applicationContext, "すべては削除できません", Toast.LENGTH_SHORT).show()
                } else {
                    realm.executeTransaction {
                        val category = realm.where(PassCategories::class.java)
                            .equalTo("id", categoryId).findAll()
                        // Removes the first row matching the id.
                        category.deleteFromRealm(0)
                        //削除したら選択カテゴリーを変更する
                        prefs.nowCategoryId = ""
                        //データ更新
                        findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
                    }
                }
            }
        }
    }


    //戻るボタンンを押した時に呼ばれる
    override fun onSupportNavigateUp(): Boolean {
        // Going up also returns RESULT_OK with no extras, leaving prefs.nowCategoryId as it was.
        val resultIntent = Intent()
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
        // finish() has already been called, so the parent's result does not change what happens
        // here.
        return super.onSupportNavigateUp()
    }

    /**
     * Fulfils the interface member by printing to standard output only.
     */
    override fun test() {
        System.out.println("test")
    }

}
