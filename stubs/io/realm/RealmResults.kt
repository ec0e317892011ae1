// Stand-in for Realm (io.realm): an in-memory replacement, since Realm's native core cannot load on the JVM.
package io.realm

/** What the adapters take: the live results or a list of links. */
interface OrderedRealmCollection<E> : List<E>

/** Live: every access runs its query (and sort) again, so it shows later commits. */
class RealmResults<E : RealmObject> internal constructor(
    private val query: RealmQuery<E>,
    private val sortField: String?,
    private val sortOrder: Sort
) : AbstractList<E>(), OrderedRealmCollection<E> {
    internal val store get() = query.store

    private fun rows(): List<E> = store.read {
        val rows = query.matches()
        if (sortField == null) rows else {
            val field = query.clazz.realmField(sortField)
            val order = compareBy<E> { field.get(it) as Comparable<*>? }
            rows.sortedWith(if (sortOrder == Sort.DESCENDING) order.reversed() else order)
        }
    }

    override val size get() = rows().size
    override fun get(index: Int) = rows()[index]
    override fun iterator() = rows().iterator()

    /** null when empty, as the callers' `first()?.` expects. */
    fun first(): E? = rows().firstOrNull()

    fun sort(fieldName: String, sortOrder: Sort) = RealmResults(query, fieldName, sortOrder)

    fun deleteFromRealm(location: Int) = rows()[location].deleteFromRealm()

    fun deleteAllFromRealm(): Boolean = rows().onEach { it.deleteFromRealm() }.isNotEmpty()
}

/** A model's list of linked objects. */
class RealmList<E> : ArrayList<E>(), OrderedRealmCollection<E> {
    /** null when empty, as the callers' `first()?.` expects. */
    fun first(): E? = firstOrNull()
}
