/*
 * Realm-persisted record for one stored credential: login fields, optional memo and image
 * references, usage counters, a favorite flag and three timestamps.
 */
package jp.privara.lab.passmanager.Model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.util.Date
import java.util.UUID

/**
 * Every parameter has a default, giving Realm a no-argument constructor; the primary key defaults
 * to a fresh random UUID string and all three dates to creation time.
 */
@RealmClass
open class PsItem (
        @PrimaryKey
        open var id: String = UUID.randomUUID().toString(),
        open var groupId: String? = null,
        open var name: String? = null,
        open var password: String = "",
        open var account: String = "",
        open var url: String = "",
        open var memo: String? = null,
        open var imageIcon: String? = null,
        open var imageUri1: String? = null,
        open var imageUri2: String? = null,
        open var imageUri3: String? = null,
        open var autoLoginCount: Int? = null,
        open var copyCount: Int? = null,
        open var isFavorite: Boolean = false,

        open var createdAt: Date = Date(),     // 作成時間
        open var lastModify: Date = Date(),    // 最終更新時間
        open var lastActionDate: Date = Date() // 最終使用日
) : RealmObject()
