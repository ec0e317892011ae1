package jp.privara.lab.passmanager

import io.realm.Realm
import io.realm.RealmResults
import jp.privara.lab.passmanager.Model.PsItemList

//パスワード項目の削除
class DeleteAllPassItemsTransaction2(private val passItem: RealmResults<PsItemList>) : Realm.Transaction{
    override fun execute(realm: Realm) {
        passItem.deleteAllFromRealm()
    }
}
