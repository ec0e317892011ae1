package jp.privara.lab.passmanager

import io.realm.Realm
import io.realm.RealmResults
import jp.privara.lab.passmanager.Model.PsItemList
import kotlin.jvm.internal.Ref

//パスワード項目の削除
class DeleteAllPassItemsTransaction(private val passItem: Ref.ObjectRef<RealmResults<PsItemList>>) : Realm.Transaction{
    override fun execute(realm: Realm) {
        passItem.element.deleteAllFromRealm()
    }
}
