/*
 * Lists ServiceListItem records from Realm in a RecyclerView and narrows them with a toolbar
 * SearchView as the user types. The query listener updates the shared results field and
 * searchViewInputText, then rebuilds the adapter from that field. Choosing an item through the
 * adapter callback, or tapping the manual input button, ends the activity with RESULT_OK and the
 * chosen string in the "id" extra. The Realm instance is closed in onDestroy.
 */
package jp.privara.lab.passmanager.Activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm
import io.realm.RealmResults
import io.realm.kotlin.where

import jp.privara.lab.passmanager.API.ServiceListItem
import jp.privara.lab.passmanager.Adapter.ServiceListActivityInterface
import jp.privara.lab.passmanager.Adapter.ServiceListRecyclerAdapter
import jp.privara.lab.passmanager.R

class ServiceListActivity : AppCompatActivity() , ServiceListActivityInterface{

    /**
     * Latest search text; the manual input button returns it, so it returns an empty string if
     * nothing was typed.
     */
    var searchViewInputText = ""
    var realm = Realm.getDefaultInstance()
    private lateinit var results: RealmResults<ServiceListItem>

    private fun setToolBar(){
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    /**
     * The parameter is not read; the adapter is built from the results field, so callers must
     * assign that field first, as onQueryTextChange does. Each call installs a new adapter instead
     * of updating the old one.
     */
    private fun setUpRecyclerView(results: RealmResults<ServiceListItem>){
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        // The activity passes itself as the ServiceListActivityInterface, so the adapter can call
        // selectItemFinishActivity.
        findViewById<RecyclerView>(R.id.recyclerView).adapter  = ServiceListRecyclerAdapter(this,this.results)
        findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        realm.close()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_service_list)

        //定数の読み込み
        results = realm.where<ServiceListItem>().findAll()

        //RecyclerViewの設定
        setUpRecyclerView(results)

        //ツールバーの設定
        setToolBar()

        // ボタンにクリック時の処理を追加
        findViewById<Button>(R.id.manualInputButton).setOnClickListener( object : View.OnClickListener{
            override fun onClick(view: View) {
                selectItemFinishActivity(searchViewInputText)
            }
        })

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu);


        // セットアップします。ここではメニューIDを使ってToolbarのメニュー項目を取得しています。
        val searchMenu = menu.findItem(R.id.search_menu_search_view)
        // If the menu item has no action view, the search setup is skipped but the menu is still
        // shown.
        val searchView =  searchMenu.actionView as SearchView?
        searchView?.let {
            searchView.setIconifiedByDefault(false)
            searchView.isIconified = false
            searchView.queryHint = "パスワードの名称を入力"
            searchView.isFocusable = true
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

                override fun onQueryTextChange(newText: String): Boolean {
                    //入力された時に絞り込みを行う
                    searchViewInputText = newText
                    // A record matches when any one of kana, name or alphabet contains the typed
                    // text; for example typing "ab" keeps items whose alphabet field contains "ab"
                    // even if their name does not.
                    realm?.where<ServiceListItem>()?.contains("kana",newText)?.or()?.contains("name",newText)?.or()?.contains("alphabet",newText)?.findAll()?.let {
                        results = it
                        setUpRecyclerView(this@ServiceListActivity.results)
                    }

                    // Returning false leaves any default handling to the SearchView.
                    return false
                }

                override fun onQueryTextSubmit(query: String): Boolean {
                    return false
                }

            })
        }

        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    /**
     * Reached both from the adapter and from the manual input button; the string may be null if
     * the adapter passes null.
     */
    override fun selectItemFinishActivity(id : String?) {
        val intent = Intent()
        intent.putExtra("id",id)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
