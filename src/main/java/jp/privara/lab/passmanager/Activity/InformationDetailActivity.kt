/*
 * Shows one notification's title and body, looked up in Realm by the ID passed in the "receivedId"
 * extra, and records in prefs that information has been read. The Realm instance lives as long as
 * the activity and is closed in onDestroy. Going up returns RESULT_OK to the caller.
 */
package jp.privara.lab.passmanager.Activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import io.realm.Realm
import io.realm.kotlin.where

import jp.privara.lab.passmanager.Model.NotificationList
import jp.privara.lab.passmanager.prefs
import jp.privara.lab.passmanager.R

class InformationDetailActivity : AppCompatActivity() {

    /**
     * Opened when the activity object is built; objects read from it, such as notificationList,
     * are invalid after onDestroy closes it.
     */
    private val realm = Realm.getDefaultInstance()
    var notificationList : NotificationList? = null

    override fun onDestroy() {
        super.onDestroy()
        realm.close()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_information_detail)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title   = "お知らせの内容"

        val id = intent.getStringExtra("receivedId")
        if(id != null){
            // findFirst gives null when no record has this ID, and the safe calls below then set
            // null text on both views.
            notificationList = realm.where<NotificationList>().equalTo("notificationID", id).findFirst()
            findViewById<TextView>(R.id.infomation_title_text_view).text = notificationList?.title
            findViewById<TextView>(R.id.infomation_body_text_view).text = notificationList?.body
            // Set whenever an ID was passed, even if no matching notification was found.
            prefs.isReadInformation = true
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The empty intent carries no data; the caller only learns that the screen was closed
        // through up navigation.
        setResult(Activity.RESULT_OK, Intent())
        finish()
        return super.onSupportNavigateUp()
    }
}
