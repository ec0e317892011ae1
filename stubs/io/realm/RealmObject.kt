// Stand-in for Realm (io.realm): an in-memory replacement, since Realm's native core cannot load on the JVM.
package io.realm

import io.realm.annotations.PrimaryKey
import java.lang.reflect.Field

/** Base of the models; a stored (managed) object is the very instance kept in the store. */
abstract class RealmObject {
    @Transient internal var realmStore: RealmStore? = null

    fun deleteFromRealm() { realmStore?.remove(this) }
}

/** A model field by name (Kotlin properties are Java fields), searched up the superclasses. */
internal fun Class<*>.realmField(name: String): Field =
    generateSequence<Class<*>>(this) { it.superclass }
        .firstNotNullOf { c -> c.declaredFields.firstOrNull { it.name == name } }.apply { isAccessible = true }

internal fun Class<*>.primaryKeyField(): Field? =
    generateSequence<Class<*>>(this) { it.superclass }.flatMap { it.declaredFields.asSequence() }
        .firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }?.apply { isAccessible = true }
