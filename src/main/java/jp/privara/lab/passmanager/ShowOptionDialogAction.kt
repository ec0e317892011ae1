/*
 * Dialog action that runs ShowOptionTransaction and hands itself over, so the transaction can read
 * the activity and the target id.
 */
package jp.privara.lab.passmanager

import com.afollestad.materialdialogs.MaterialDialog

class ShowOptionDialogAction(internal val activity:MainActivity,internal val id:String) : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        activity.realm.executeTransaction(ShowOptionTransaction(this))
    }
}
