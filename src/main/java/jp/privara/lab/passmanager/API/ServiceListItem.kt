/*
 * Realm-stored record for one service entry, keyed by id. Every field is a nullable String
 * defaulting to null, so an entry may lack any field.
 */
package jp.privara.lab.passmanager.API

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class ServiceListItem (
    @PrimaryKey var id: String? = null,
    var name: String? = null,
    var kana: String? = null,
    var alphabet: String? = null,
    var login_url: String? = null,
    var image_url: String? = null,
    var type: String? = null,
    var created_at: String? = null
)   : RealmObject()
