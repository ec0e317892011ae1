package jp.privara.lab.passmanager

import android.view.View
import android.widget.ImageButton
import com.afollestad.materialdialogs.MaterialDialog
import io.realm.RealmResults
import jp.privara.lab.passmanager.Model.PsItemList
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref

class DeletePasswordConfirmAction(private val showDialog:MaterialDialog,private val activity:MainActivity, private val id : String) : Function1<MaterialDialog, Unit> {
    override fun invoke(p1: MaterialDialog) {
        val item = Ref.ObjectRef<RealmResults<PsItemList>>()
        item.element = activity.realm.where(PsItemList::class.java).equalTo("id",id).findAll()
        activity.realm.executeTransaction(DeletePassItemTransaction(item))
        //パスワード入力ボタンを表示
        showDialog.findViewById<ImageButton>(R.id.inputPassButton)?.visibility = View.VISIBLE

    }
}
