/*
 * Queries the default Realm for password items, newest createdAt first, narrowed by the category
 * id stored in preferences.
 */
package jp.privara.lab.passmanager.Provider

import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import jp.privara.lab.passmanager.Model.PassCategories
import jp.privara.lab.passmanager.Model.PsItemList
import jp.privara.lab.passmanager.prefs

class RealmProvider {
    companion object {
        fun setupCategory() {
        }

        /**
         * DBからリストを取得する
         */
        fun getPassItemList(): RealmResults<PsItemList>? {
            // The Realm is opened on first access, and the live RealmResults returned stay tied to
            // this instance.
            val realm: Realm by lazy { Realm.getDefaultInstance() }
            val nowCategoryId = prefs.nowCategoryId
            // A null id throws here; an empty id means no category is chosen and returns every
            // item.
            if (nowCategoryId!!.isEmpty()) {
                return realm.where(PsItemList::class.java).findAll().sort("createdAt", Sort.DESCENDING)
            } else {
                // 「すべて」カテゴリー選択時は全件、それ以外は選択カテゴリーに一致するものを表示する
                val category = realm.where(PassCategories::class.java)
                    .equalTo("name", "すべて").findAll().first()
                // Selecting the category named すべて also returns every item; first() needs at least
                // one such category to exist.
                return if (category!!.id == prefs.nowCategoryId) {
                    realm.where(PsItemList::class.java).findAll().sort("createdAt", Sort.DESCENDING)
                } else {
                    val results = realm.where(PsItemList::class.java)
                        .equalTo("categoryLarge", prefs.nowCategoryId).findAll()
                    results.sort("createdAt", Sort.DESCENDING)
                }
            }
        }
    }

}
