/*
 * Sets createdAt to the current time on the list with the matching id; because of the !!, such a
 * list must exist.
 */
package jp.privara.lab.passmanager

import io.realm.Realm
import java.util.Date
import jp.privara.lab.passmanager.Model.PsItemList

class ShowOptionTransaction(private  val action:ShowOptionDialogAction) : Realm.Transaction{

    override fun execute(realm: Realm) {
        val item = action.activity.realm.where(PsItemList::class.java).equalTo("id",action.id).findFirst()!!
        item.createdAt = Date()
    }
}
