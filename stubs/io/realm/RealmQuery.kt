// Stand-in for Realm (io.realm): queries, results, lists and the model base class of the in-memory
// object store in Realm.kt; the real engine is native Android code.
package io.realm

import java.util.Date

/** Base class of the stored models; the store keeps them by their @PrimaryKey field. */
abstract class RealmObject {
    fun deleteFromRealm() =
        (MemoryStore.owner(this) ?: throw IllegalArgumentException("Object not managed by Realm, so it cannot be removed.")).delete(listOf(this))
}

/** A plain mutable list; stored objects hold copies of it. */
class RealmList<E> : ArrayList<E>()

enum class Case { SENSITIVE, INSENSITIVE }

enum class Sort { ASCENDING, DESCENDING }

/** A snapshot of the matching stored objects. */
class RealmResults<E : RealmObject> internal constructor(private val store: MemoryStore, private val items: MutableList<E>) : AbstractList<E>() {
    override val size get() = items.size
    override fun get(index: Int) = items[index]

    fun deleteAllFromRealm(): Boolean {
        store.delete(items)
        return items.isNotEmpty().also { items.clear() }
    }
}

/**
 * Conditions are joined by AND; or() starts a new alternative, so a.b.or().c means (a AND b) OR c,
 * as in Realm; beginGroup() and endGroup() bracket a part that then counts as one condition. Field
 * names may be paths through linked objects, such as "shift.id".
 */
class RealmQuery<E : RealmObject> internal constructor(private val store: MemoryStore, private val clazz: Class<E>) {
    /** The open groups, innermost last; each is a list of alternatives, each a list of conditions. */
    private val groups = mutableListOf(newGroup())
    private val alternatives get() = groups.last()
    private var sortPath: List<java.lang.reflect.Field>? = null
    private var descending = false
    private var limit = Long.MAX_VALUE

    private fun condition(field: String, test: (Any?) -> Boolean) = apply {
        val path = MemoryStore.path(clazz, field)
        alternatives.last() += { test(MemoryStore.resolve(path, it)) }
    }

    private fun compare(a: Any?, b: Any) = when {
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is Date && b is Date -> a.compareTo(b)
        else -> null
    }

    private fun compared(field: String, value: Any, test: (Int) -> Boolean) = condition(field) { v -> compare(v, value)?.let(test) == true }

    fun equalTo(field: String, value: String?) = condition(field) { it == value }
    fun equalTo(field: String, value: Int) = compared(field, value) { it == 0 }
    fun greaterThan(field: String, value: Float) = compared(field, value) { it > 0 }
    fun greaterThan(field: String, value: Date) = compared(field, value) { it > 0 }
    fun greaterThanOrEqualTo(field: String, value: Date) = compared(field, value) { it >= 0 }
    fun lessThan(field: String, value: Date) = compared(field, value) { it < 0 }
    fun lessThanOrEqualTo(field: String, value: Float) = compared(field, value) { it <= 0 }
    fun lessThanOrEqualTo(field: String, value: Date) = compared(field, value) { it <= 0 }
    fun isNull(field: String) = condition(field) { it == null }
    fun isNotNull(field: String) = condition(field) { it != null }
    fun `in`(field: String, values: Array<String>) = condition(field) { it in values }

    fun contains(field: String, value: String, casing: Case = Case.SENSITIVE) =
        condition(field) { it is String && it.contains(value, ignoreCase = casing == Case.INSENSITIVE) }

    fun or() = apply { alternatives += mutableListOf<(Any) -> Boolean>() }

    fun beginGroup() = apply { groups += newGroup() }

    fun endGroup() = apply {
        val group = groups.removeAt(groups.size - 1)
        alternatives.last() += { matches(group, it) }
    }

    private fun newGroup() = mutableListOf(mutableListOf<(Any) -> Boolean>())

    private fun matches(group: List<List<(Any) -> Boolean>>, o: Any) = group.any { conditions -> conditions.all { it(o) } }

    fun sort(field: String, sortOrder: Sort) = apply {
        sortPath = MemoryStore.path(clazz, field)
        descending = sortOrder == Sort.DESCENDING
    }

    fun limit(limit: Long) = apply { this.limit = limit }

    fun findAll(): RealmResults<E> {
        var found = store.all(clazz).filter { matches(alternatives, it) }
        sortPath?.let { path ->
            val order = compareBy<E> { MemoryStore.resolve(path, it) as Comparable<*>? }
            found = found.sortedWith(if (descending) order.reversed() else order)
        }
        return RealmResults(store, found.take(minOf(limit, Int.MAX_VALUE.toLong()).toInt()).toMutableList())
    }

    fun findFirst(): E? = findAll().firstOrNull()

    /** The largest value of a number field, or null when nothing matches. */
    fun max(field: String): Number? {
        val path = MemoryStore.path(clazz, field)
        return findAll().mapNotNull { MemoryStore.resolve(path, it) as Number? }.maxByOrNull { it.toDouble() }
    }
}
