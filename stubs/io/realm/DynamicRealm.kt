// Stand-in for Realm (io.realm): an in-memory replacement, since Realm's native core cannot load on the JVM.
// The store is always at the current schema (no file to migrate), so these only let Model/Migration.kt compile and run.
package io.realm

interface RealmMigration { fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) }

class DynamicRealm internal constructor() { val schema = RealmSchema() }

class RealmSchema internal constructor() { fun create(className: String) = RealmObjectSchema() }

class RealmObjectSchema internal constructor() {
    fun addField(fieldName: String, fieldType: Class<*>, vararg attributes: FieldAttribute) = this
    fun setRequired(fieldName: String, required: Boolean) = this
}

enum class FieldAttribute { PRIMARY_KEY }
