package jp.privara.lab.passmanager

import com.afollestad.materialdialogs.MaterialDialog
import kotlin.jvm.functions.Function1

class ShowOptionDialogAction(internal val activity:MainActivity,internal val id:String) : Function1<MaterialDialog, Unit> {
    override fun invoke(p1: MaterialDialog) {
        activity.realm.executeTransaction(ShowOptionTransaction(this))
    }
}
