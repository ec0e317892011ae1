// Stand-in for Realm's annotations (io.realm.annotations), read by the in-memory Realm replacement, since Realm's native core cannot load on the JVM.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey

@Target(AnnotationTarget.CLASS)
annotation class RealmClass
