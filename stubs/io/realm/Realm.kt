// Stand-in for Realm (io.realm): an in-memory object store; the real engine is native Android code.
// One store per database file (the app's files dir + "default.realm"), kept for the life of the process;
// under Robolectric each test's app has its own files dir, so each test starts with an empty store.
package io.realm

import android.content.Context
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import java.io.Closeable
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

class Realm private constructor(val configuration: RealmConfiguration) : Closeable {
    private val store get() = MemoryStore.of(configuration)

    val isInTransaction get() = store.inTransaction()
    var isClosed = false
        private set

    fun beginTransaction() = store.begin()
    fun commitTransaction() = store.commit()
    fun cancelTransaction() = store.cancel()

    /** Commits when [block] returns; cancels and rethrows when it throws. */
    fun executeTransaction(block: (Realm) -> Unit) {
        beginTransaction()
        try {
            block(this)
        } catch (e: Throwable) {
            cancelTransaction()
            throw e
        }
        commitTransaction()
    }

    /** Runs at once on the calling thread, so the data is written when the call returns. */
    fun executeTransactionAsync(block: (Realm) -> Unit) = executeTransaction(block)

    fun <E : RealmObject> where(clazz: Class<E>) = RealmQuery(store, clazz)

    /** Stores a copy of [obj] and of every object it links, replacing stored ones with the same primary key. */
    fun <E : RealmObject> copyToRealmOrUpdate(obj: E): E = store.upsert(obj)

    fun insertOrUpdate(obj: RealmObject) {
        store.upsert(obj)
    }

    fun insertOrUpdate(objects: Collection<RealmObject>) {
        val seen = IdentityHashMap<RealmObject, RealmObject>()
        // Queries on other threads see the whole batch or none of it, as with a committed write.
        store.atomically { objects.forEach { store.upsert(it, seen) } }
    }

    /** A detached deep copy: changing it leaves the store unchanged. */
    fun <E : RealmObject> copyFromRealm(obj: E): E = MemoryStore.detach(obj, IdentityHashMap())

    fun <E : RealmObject> copyFromRealm(objects: Iterable<E>): MutableList<E> {
        val seen = IdentityHashMap<RealmObject, RealmObject>()
        return objects.mapTo(ArrayList()) { MemoryStore.detach(it, seen) }
    }

    fun deleteAll() = store.delete(store.all())

    /** Nothing to release in memory; the instance only counts as closed. */
    override fun close() {
        isClosed = true
    }

    companion object {
        internal var filesDir: File? = null
        private var defaultConfiguration: RealmConfiguration? = null

        fun init(context: Context) {
            filesDir = context.filesDir
            defaultConfiguration = RealmConfiguration.Builder().build()
        }

        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        fun getDefaultInstance() =
            Realm(defaultConfiguration ?: throw IllegalStateException("Call `Realm.init(Context)` before calling this method."))

        fun deleteRealm(configuration: RealmConfiguration) = MemoryStore.stores.remove(configuration.path) != null
    }
}

class RealmConfiguration private constructor(internal val path: String) {
    /** The store starts empty at the current schema, so schema version and migration are not used. */
    class Builder {
        private val dir = Realm.filesDir ?: throw IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration")

        fun schemaVersion(version: Long) = this
        fun migration(migration: RealmMigration) = this
        fun build() = RealmConfiguration(File(dir, "default.realm").path)
    }
}

/**
 * The stored objects are the managed instances that queries return, kept per class by primary key.
 * One write transaction at a time (other threads wait, as with Realm's write lock); a cancel puts
 * back the objects and their field values as they were at begin.
 */
internal class MemoryStore {
    private val tables = HashMap<Class<*>, LinkedHashMap<Any?, RealmObject>>()
    private val lock = ReentrantLock()
    private var snapshot: Pair<Map<Class<*>, LinkedHashMap<Any?, RealmObject>>, Map<RealmObject, List<Any?>>>? = null

    fun begin() {
        check(!lock.isHeldByCurrentThread) { "The Realm is already in a write-transaction" }
        lock.lock()
        snapshot = synchronized(tables) {
            tables.mapValues { LinkedHashMap(it.value) } to
                all().associateWithTo(IdentityHashMap<RealmObject, List<Any?>>()) { o -> fields(o.javaClass).map { f -> copyList(f.get(o)) } }
        }
    }

    fun commit() {
        checkInTransaction()
        snapshot = null
        lock.unlock()
    }

    fun cancel() {
        checkInTransaction()
        val (savedTables, savedValues) = snapshot!!
        synchronized(tables) {
            tables.clear()
            tables.putAll(savedTables)
            savedValues.forEach { (o, values) -> fields(o.javaClass).forEachIndexed { i, f -> f.set(o, values[i]) } }
        }
        snapshot = null
        lock.unlock()
    }

    fun inTransaction() = lock.isHeldByCurrentThread

    private fun checkInTransaction() = check(inTransaction()) { "Cannot modify managed objects outside of a write transaction." }

    private fun copyList(value: Any?) = if (value is RealmList<*>) RealmList<Any?>().apply { addAll(value) } else value

    fun all(): List<RealmObject> = synchronized(tables) { tables.values.flatMap { it.values } }

    fun <T> atomically(block: () -> T): T = synchronized(tables) { block() }

    @Suppress("UNCHECKED_CAST")
    fun <E : RealmObject> all(clazz: Class<E>): List<E> = synchronized(tables) { tables[clazz]?.values?.toList() ?: emptyList() } as List<E>

    fun owns(obj: RealmObject) = synchronized(tables) { tables[obj.javaClass]?.get(primaryKey(obj.javaClass).get(obj)) === obj }

    @Suppress("UNCHECKED_CAST")
    fun <E : RealmObject> upsert(obj: E, seen: IdentityHashMap<RealmObject, RealmObject> = IdentityHashMap()): E {
        checkInTransaction()
        if (owns(obj)) return obj
        seen[obj]?.let { return it as E }
        val key = primaryKey(obj.javaClass).get(obj)
        val target = synchronized(tables) {
            tables.getOrPut(obj.javaClass) { LinkedHashMap() }.getOrPut(key) { newInstance(obj.javaClass) }
        }
        seen[obj] = target
        copyFields(obj, target) { upsert(it, seen) }
        return target as E
    }

    /** Removes the objects; links to them become null and lists drop them, as in Realm. */
    fun delete(objects: Collection<RealmObject>) {
        checkInTransaction()
        val gone = Collections.newSetFromMap(IdentityHashMap<RealmObject, Boolean>()).apply { addAll(objects) }
        synchronized(tables) { gone.forEach { tables[it.javaClass]?.remove(primaryKey(it.javaClass).get(it)) } }
        for (o in all()) for (f in fields(o.javaClass)) {
            when (val v = f.get(o)) {
                is RealmObject -> if (v in gone) f.set(o, null)
                is RealmList<*> -> @Suppress("UNCHECKED_CAST") (v as MutableList<Any?>).removeAll { it in gone }
            }
        }
    }

    companion object {
        val stores = ConcurrentHashMap<String, MemoryStore>()
        private val fieldCache = ConcurrentHashMap<Class<*>, List<Field>>()

        fun of(configuration: RealmConfiguration): MemoryStore = stores.getOrPut(configuration.path) { MemoryStore() }

        fun owner(obj: RealmObject) = stores.values.firstOrNull { it.owns(obj) }

        /** The persisted fields: instance fields of the model classes, without transient and @Ignore ones. */
        fun fields(clazz: Class<*>): List<Field> = fieldCache.getOrPut(clazz) {
            generateSequence(clazz) { it.superclass }.takeWhile { it != RealmObject::class.java && it != Any::class.java }
                .flatMap { it.declaredFields.asSequence() }
                .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isAnnotationPresent(Ignore::class.java) }
                .onEach { it.isAccessible = true }
                .toList()
        }

        fun primaryKey(clazz: Class<*>) = fields(clazz).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
            ?: throw IllegalArgumentException("${clazz.simpleName} has no @PrimaryKey")

        /** The field chain of a query path such as "order.billNumber". */
        fun path(clazz: Class<*>, path: String): List<Field> {
            var type = clazz
            return path.split('.').map { name ->
                (fields(type).firstOrNull { it.name == name }
                    ?: throw IllegalArgumentException("Invalid query: field '$name' not found in class '${type.simpleName}'."))
                    .also { type = it.type }
            }
        }

        fun resolve(path: List<Field>, obj: Any): Any? = path.fold(obj as Any?) { o, f -> o?.let { f.get(it) } }

        @Suppress("UNCHECKED_CAST")
        fun <E : RealmObject> detach(obj: E, seen: IdentityHashMap<RealmObject, RealmObject>): E {
            seen[obj]?.let { return it as E }
            val copy = newInstance(obj.javaClass)
            seen[obj] = copy
            copyFields(obj, copy) { detach(it, seen) }
            return copy
        }

        private fun <E> newInstance(clazz: Class<E>): E = clazz.getDeclaredConstructor().apply { isAccessible = true }.newInstance()

        /** Copies the persisted fields, passing each linked object, also inside lists, through [link]. */
        private fun copyFields(from: RealmObject, to: RealmObject, link: (RealmObject) -> RealmObject) {
            for (f in fields(from.javaClass)) {
                f.set(to, when (val v = f.get(from)) {
                    is RealmObject -> link(v)
                    is RealmList<*> -> v.mapTo(RealmList<Any?>()) { if (it is RealmObject) link(it) else it }
                    else -> v
                })
            }
        }
    }
}
