/*
 * Realm model for a password category: a name and a creation time, keyed by a random UUID string.
 */
package jp.privara.lab.passmanager.Model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.util.Date
import java.util.UUID

/**
 * The name defaults to empty and createdAt to the time of construction.
 */
@RealmClass
open class PassCategories (
        @PrimaryKey
        open var id: String = UUID.randomUUID().toString(),
        open var name: String = "",
        open var createdAt: Date = Date()
) : RealmObject()
