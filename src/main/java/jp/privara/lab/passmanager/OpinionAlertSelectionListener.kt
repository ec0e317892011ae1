/*
 * Handles a choice in the opinion dialog. Only index 0 does anything: it opens WebViewActivity
 * with the feedback form address under the "selectedUrl" extra and sets prefs.isAppReview.
 */
package jp.privara.lab.passmanager

import android.content.Intent
import com.afollestad.materialdialogs.MaterialDialog
import jp.privara.lab.passmanager.Activity.WebViewActivity

class OpinionAlertSelectionListener(private  val showDialog:MaterialDialog,private val activity:MainActivity) : (MaterialDialog, Int, CharSequence) -> Unit {
    override fun invoke(dialog: MaterialDialog, index: Int, text: CharSequence) {
        when(index){
            //選択肢：意見・要望送信押下時
            0 ->{
                val intent = Intent(showDialog.getContext(),WebViewActivity::class.java)
                intent.putExtra("selectedUrl","https://forms.example/opinion")
                activity.startActivity(intent)
                // The review flag is set as soon as the form opens, not when anything is sent.
                prefs.isAppReview = true
            }
        }
    }
}
