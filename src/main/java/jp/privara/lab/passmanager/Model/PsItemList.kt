/*
 * Realm-persisted group that names a three-level category and holds an ordered RealmList of PsItem
 * records.
 */
package jp.privara.lab.passmanager.Model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.util.Date
import java.util.UUID

/**
 * As in PsItem, the key is a random UUID string and dates are stamped at creation; the item list
 * starts empty.
 */
@RealmClass
open class PsItemList (
        @PrimaryKey
        open var id: String = UUID.randomUUID().toString(),
        open var name: String? = null,
        open var categoryLarge: String = "",
        open var categoryMiddle: String = "",
        open var categorySmall: String = "",
        open var passItem: RealmList<PsItem> = RealmList(),

        open var createdAt: Date = Date(),     // 作成時間
        open var lastModify: Date = Date(),    // 最終更新時間
        open var lastActionDate: Date = Date() // 最終使用日
) : RealmObject()
