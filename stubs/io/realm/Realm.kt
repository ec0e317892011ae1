// Stand-in for Realm (io.realm): an in-memory replacement, since Realm's native core cannot load on the JVM.
package io.realm

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** A handle on the store of its configuration; every handle of one configuration sees the same objects. */
class Realm private constructor(internal val store: RealmStore) {
    fun interface Transaction { fun execute(realm: Realm) }

    fun <E : RealmObject> where(clazz: Class<E>) = RealmQuery(store, clazz)

    /** Holds the store's lock until commitTransaction, so other threads wait to read or write. */
    fun beginTransaction() = store.lock.lock()

    fun commitTransaction() {
        store.lock.unlock()
        store.changed()
    }

    fun executeTransaction(transaction: Transaction) {
        beginTransaction()
        try { transaction.execute(this) } finally { commitTransaction() }
    }

    /** Instantiates through the no-argument constructor; a primary key already stored is refused. */
    fun <E : RealmObject> createObject(clazz: Class<E>, primaryKeyValue: Any?): E =
        clazz.getDeclaredConstructor().newInstance().also {
            clazz.primaryKeyField()!!.set(it, primaryKeyValue)
            store.add(it, false)
        }

    fun insert(obj: RealmObject) = store.add(obj, false)

    /** Rows with the same primary key are replaced, the rest added. */
    fun <E : RealmObject> copyToRealmOrUpdate(objects: Iterable<E>): List<E> = objects.onEach { store.add(it, true) }.toList()

    fun addChangeListener(listener: RealmChangeListener<Realm>) = store.listen(listener) { listener.onChange(this) }

    fun removeChangeListener(listener: RealmChangeListener<Realm>) = store.unlisten(listener)

    fun close() {}

    companion object {
        private var app: Context? = null
        private val stores = HashMap<String, RealmStore>()
        @Volatile private var defaultConfiguration = RealmConfiguration.Builder().build()

        /** A new application (a new process, or a new test) starts with empty stores. */
        fun init(context: Context) = synchronized(stores) {
            if (context.applicationContext !== app) { app = context.applicationContext; stores.clear() }
        }

        fun setDefaultConfiguration(configuration: RealmConfiguration) { defaultConfiguration = configuration }

        fun getDefaultInstance() = Realm(synchronized(stores) { stores.getOrPut(defaultConfiguration.name) { RealmStore() } })
    }
}

class RealmConfiguration private constructor(internal val name: String) {
    /** Only the name matters in memory: nothing is encrypted, and the store is always at the current schema. */
    class Builder {
        private var name = "default.realm"
        fun name(name: String) = apply { this.name = name }
        fun encryptionKey(key: ByteArray) = this
        fun schemaVersion(schemaVersion: Long) = this
        fun migration(migration: RealmMigration) = this
        fun build() = RealmConfiguration(name)
    }
}

fun interface RealmChangeListener<T> { fun onChange(t: T) }

enum class Sort { ASCENDING, DESCENDING }

/** The objects of one configuration, by class in insertion order, and the listeners told after each commit. */
internal class RealmStore {
    val lock = ReentrantLock()
    private val tables = HashMap<Class<*>, MutableList<RealmObject>>()
    private class Listener(val key: Any, val handler: Handler?, val run: () -> Unit)
    private val listeners = CopyOnWriteArrayList<Listener>()

    fun <T> read(block: () -> T): T = lock.withLock(block)

    @Suppress("UNCHECKED_CAST")
    fun <E : RealmObject> rows(clazz: Class<E>): List<E> = read { (tables[clazz] ?: emptyList<E>()).toList() as List<E> }

    fun add(obj: RealmObject, update: Boolean) = read {
        val table = tables.getOrPut(obj.javaClass) { ArrayList() }
        val key = obj.javaClass.primaryKeyField()
        val i = if (key == null) -1 else table.indexOfFirst { key.get(it) == key.get(obj) }
        if (i >= 0 && !update) throw IllegalArgumentException("Primary key value already exists: ${key!!.get(obj)}")
        if (i >= 0) table.set(i, obj).realmStore = null else table.add(obj)
        obj.realmStore = this
    }

    fun remove(obj: RealmObject) = read {
        tables[obj.javaClass]?.removeIf { it === obj }
        obj.realmStore = null
    }

    /** The listener runs on the thread that registered it (posted to its Looper when another thread commits). */
    fun listen(key: Any, run: () -> Unit) { listeners += Listener(key, Looper.myLooper()?.let { Handler(it) }, run) }

    fun unlisten(key: Any) { listeners.removeIf { it.key === key } }

    fun changed() = listeners.forEach { l ->
        if (l.handler == null || l.handler.looper == Looper.myLooper()) l.run()
        else l.handler.post { if (l in listeners) l.run() }
    }
}
