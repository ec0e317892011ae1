/*
 * Shows a billing item's page in a JavaScript-enabled WebView and returns the item's id to the
 * caller. onCreate reads selectedId and selectedUrl from the launching intent. The button sets
 * result SELECTED_BILLING with selectedId and closes. The up arrow only finishes, without setting
 * a result.
 */
package jp.privara.lab.passmanager.Activity

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import jp.privara.lab.passmanager.R
import jp.privara.lab.passmanager.ResultCode

class BillingDetailActivity : AppCompatActivity(){

    var selectedId :String = ""

    private fun toStaticWebSite(url:String) {
        // 渡されたURLを表示する。
        if (url.isEmpty()) { return }
        val loadSite : WebView  = findViewById(R.id.billingDetailWebView)
        loadSite.loadUrl(url)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_billing_detail)
        // This will make the up arrow work
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // JavaScriptを許可する設定。
        findViewById<WebView>(R.id.billingDetailWebView).apply {
            // Set before the URL is loaded below, so the page runs its scripts.
            settings.javaScriptEnabled = true
        }
        // A missing extra leaves selectedId empty or skips loading, so the button could return an
        // empty id.
        intent.getStringExtra("selectedId")?.let { selectedId = it }
        intent.getStringExtra("selectedUrl")?.let { toStaticWebSite(it) }

        findViewById<Button>(R.id.chargeFforThisItemButton).setOnClickListener {
            // ResultCode.SELECTED_BILLING with selectedId tells the caller which item to charge for.
            setResult(ResultCode.SELECTED_BILLING, Intent().apply { putExtra("selectedId", selectedId) } )
            finish()
        }
    }
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }
}
