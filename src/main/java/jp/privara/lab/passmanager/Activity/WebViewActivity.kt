/*
 * Opens a page in a WebView, either a login page from a PsItemList record chosen by the
 * "selectedId" extra or a plain URL from "selectedUrl", and shows an ad banner unless prefs marks
 * ads as removed. For auto-login, a WebViewClient waits for the first page load to finish, closes
 * the progress dialog, and runs scripts that write the stored account and password into the page's
 * input fields. JavaScript is enabled in onCreate before either load starts. The options menu adds
 * back and forward through the WebView history, and Realm is closed in onDestroy.
 */
package jp.privara.lab.passmanager.Activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import io.realm.Realm
import io.realm.kotlin.where

import jp.privara.lab.passmanager.Model.PsItemList
import jp.privara.lab.passmanager.prefs
import jp.privara.lab.passmanager.R

import org.jetbrains.anko.indeterminateProgressDialog

class WebViewActivity : AppCompatActivity(){

    private var realm = Realm.getDefaultInstance()

    //JavaScriptの文字列リテラル内に埋め込めるようにエスケープする
    private fun escapeForJs(value: String?): String? =
        value?.replace("\\", "\\\\")
            ?.replace("'", "\\'")
            ?.replace("\n", "\\n")
            ?.replace("\r", "\\r")
            ?.replace("\u2028", "\\u2028")
            ?.replace("\u2029", "\\u2029")

    /**
     * An empty ID returns before any query, dialog or page load.
     */
    private fun autoLogin(id : String) {
        if (id.isEmpty()){
            return
        }

        // Account, password and URL are all taken from the first passItem of the first record with
        // this id.
        val resultPassItem = realm.where<PsItemList>().equalTo("id", id).findAll()
        val account = resultPassItem.first()?.passItem?.first()?.account
        val password = resultPassItem.first()?.passItem?.first()?.password
        // Stays on screen until the first onPageFinished dismisses it.
        val dialog = indeterminateProgressDialog("自動ログイン中...","自動ログインを開始します")
        dialog.show()

        // Only the first finished load fills the fields; later loads in the same WebView, such as
        // the page after the form is submitted, are left alone.
        var isAutoLogined = false
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            //ロード終了したら
            override fun onPageFinished( view: WebView, url: String) {
                if (isAutoLogined){
                    return
                }
                isAutoLogined = true
                dialog.dismiss()
                Toast.makeText(applicationContext, "自動でパスワードを入力しました", Toast.LENGTH_SHORT).show()
                // Sets every input whose type attribute contains "text" to the account;
                // escapeForJs escapes backslashes, single quotes and line breaks so the value
                // stays inside the single-quoted literal.
                findViewById<WebView>(R.id.webView).evaluateJavascript("javascript:var emailLn=document.querySelectorAll('input[type*=\"text\"]').length;\u3000' + ' ;for (var i = 0;i < emailLn;i++){document.querySelectorAll('input[type*=\"text\"]')[i].value = '${escapeForJs(account)}'}" ,null)
                // Same pass for inputs whose type contains "email", also given the account.
                findViewById<WebView>(R.id.webView).evaluateJavascript("javascript:var emailLn=document.querySelectorAll('input[type*=\"email\"]').length;\u3000' + ' ;for (var i = 0;i < emailLn;i++){document.querySelectorAll('input[type*=\"email\"]')[i].value = '${escapeForJs(account)}'}" ,null)
                // Same pass for inputs whose type contains "password", given the stored password.
                findViewById<WebView>(R.id.webView).evaluateJavascript("javascript:var emailLn=document.querySelectorAll('input[type*=\"password\"]').length;\u3000' + ' ;for (var i = 0;i < emailLn;i++){document.querySelectorAll('input[type*=\"password\"]')[i].value = '${escapeForJs(password)}'}" ,null)
            }
        }
        // The page is loaded only after the client is installed, so its finish event reaches the
        // handler above.
        resultPassItem.first()?.passItem?.first()?.url?.let { findViewById<WebView>(R.id.webView).loadUrl(it) }
    }

    private fun setAd(){
        //広告の設定
        if(prefs.isDeleteAd){
            //広告削除済みの場合は広告を非表示
            findViewById<AdView>(R.id.adView).visibility = View.GONE
        }else{
            //広告を読み込み
            val adRequest = AdRequest.Builder().build()
            // An ad is requested only when ads have not been removed.
            findViewById<AdView>(R.id.adView).loadAd(adRequest)
        }

    }

    private fun setToolBar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    //静的なWebSiteを表示する時の処理
    private fun toStaticWebSite(url :String){
        // An empty URL leaves the WebView blank.
        if (url.isEmpty()){
            return
        }
        findViewById<WebView>(R.id.webView).loadUrl(url)
    }

    override fun onDestroy() {
        super.onDestroy()
        realm.close()
    }

    /**
     * Both extras are handled in order, so if both are present the selectedUrl load starts after
     * the auto-login load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_web_view)

        //ツールバーの設定
        setToolBar()

        //WebViewの設定
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true

        //自動ログイン可能サイトを表示
        intent.getStringExtra("selectedId")?.let { autoLogin(it) }

        //手入力のサイトを表示
        intent.getStringExtra("selectedUrl")?.let { toStaticWebSite(it) }

        //広告の設定
        setAd()
    }

    //以下オプションメニューの表示・動作
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_webview,menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                // The toolbar home button acts like the back key and does not navigate inside the
                // WebView.
                onBackPressed()
                return true
            }

            R.id.goBack -> {
                findViewById<WebView>(R.id.webView).goBack()
            }

            R.id.goForward -> {
                findViewById<WebView>(R.id.webView).goForward()
            }
        }
        // Back and forward fall through here, so their result comes from the superclass.
        return super.onOptionsItemSelected(item)
    }

}
