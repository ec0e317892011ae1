// Stand-in for Realm's Kotlin extensions (io.realm.kotlin), over the in-memory Realm replacement, since Realm's native core cannot load on the JVM.
package io.realm.kotlin

import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmQuery

inline fun <reified T : RealmObject> Realm.where(): RealmQuery<T> = this.where(T::class.java)
