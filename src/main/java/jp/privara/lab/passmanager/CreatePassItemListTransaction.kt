/*
 * Inside a Realm write, creates a list record keyed by psList.id and copies in its name and
 * psItem's timestamps. Then adds one new entry under a random UUID, built from psItem's fields
 * together with the list's id and name.
 */
package jp.privara.lab.passmanager

import io.realm.Realm
import jp.privara.lab.passmanager.Model.PsItem
import jp.privara.lab.passmanager.Model.PsItemList

//リストの作成
class CreatePassItemListTransaction(private val psList : PsItemList,private val psItem:PsItem) : Realm.Transaction{
    override fun execute(realm: Realm) {
        val todo = realm.createObject(PsItemList::class.java,psList.id)
        todo.name = psList.name
        // A new list starts with an empty category.
        todo.categoryLarge = ""
        todo.passItem.add(PsItem(java.util.UUID.randomUUID().toString(),psList.id,psList.name,psItem.password,psItem.account,psItem.url,psItem.memo,psItem.imageIcon,"",null,null,null,null,false,psItem.createdAt,psItem.lastModify,psItem.lastActionDate))
        todo.createdAt  = psItem.createdAt
        todo.lastActionDate  = psItem.lastActionDate
        todo.lastModify = psItem.lastModify
    }
}
