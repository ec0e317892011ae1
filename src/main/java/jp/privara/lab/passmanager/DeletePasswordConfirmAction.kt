/*
 * Confirm handler for a dialog: finds every list whose id matches, deletes the first of them in a
 * transaction, then shows the password input button in the separate showDialog.
 */
package jp.privara.lab.passmanager

import android.view.View
import android.widget.ImageButton
import com.afollestad.materialdialogs.MaterialDialog
import io.realm.RealmResults
import jp.privara.lab.passmanager.Model.PsItemList

class DeletePasswordConfirmAction(private val showDialog:MaterialDialog,private val activity:MainActivity, private val id : String) : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        val item = activity.realm.where(PsItemList::class.java).equalTo("id",id).findAll()
        activity.realm.executeTransaction(DeletePassItemTransaction(item))
        //パスワード入力ボタンを表示
        showDialog.findViewById<ImageButton>(R.id.inputPassButton)?.visibility = View.VISIBLE

    }
}
