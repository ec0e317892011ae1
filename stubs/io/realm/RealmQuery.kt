// Stand-in for Realm (io.realm): an in-memory replacement, since Realm's native core cannot load on the JVM.
package io.realm

/** Conditions joined by AND; or() starts another group, and a row matches when any group does. */
class RealmQuery<E : RealmObject> internal constructor(internal val store: RealmStore, internal val clazz: Class<E>) {
    private val groups = mutableListOf(mutableListOf<(E) -> Boolean>())

    private fun add(fieldName: String, test: (Any?) -> Boolean) = apply {
        val field = clazz.realmField(fieldName)
        groups.last() += { test(field.get(it)) }
    }

    fun equalTo(fieldName: String, value: Any?) = add(fieldName) { it == value }

    fun contains(fieldName: String, value: String) = add(fieldName) { (it as? String)?.contains(value) == true }

    fun or() = apply { groups += mutableListOf<(E) -> Boolean>() }

    fun findAll() = RealmResults(this, null, Sort.ASCENDING)

    fun findFirst(): E? = matches().firstOrNull()

    internal fun matches(): List<E> = store.read { store.rows(clazz).filter { row -> groups.any { g -> g.all { it(row) } } } }
}
