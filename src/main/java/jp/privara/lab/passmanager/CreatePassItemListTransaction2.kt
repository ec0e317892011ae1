package jp.privara.lab.passmanager

import io.realm.Realm
import jp.privara.lab.passmanager.Model.PsItem
import jp.privara.lab.passmanager.Model.PsItemList

//リストの作成
class CreatePassItemListTransaction2(private val psList : PsItemList,private val psItem:PsItem) : Realm.Transaction{
    override fun execute(realm: Realm) {
        val item = realm.createObject(PsItemList::class.java, psList.id)
        item.name = psList.name
        item.categoryLarge = ""
        item.passItem.add(PsItem(java.util.UUID.randomUUID().toString(), psList.id, psList.name, psItem.password, psItem.account, psItem.url, psItem.memo, psItem.imageIcon, "", null, null, null, null, false, psItem.createdAt, psItem.lastModify, psItem.lastActionDate))
        item.createdAt = psItem.createdAt!!
        item.lastActionDate = psItem.lastActionDate!!
        item.lastModify = psItem.lastModify!!
    }
}
