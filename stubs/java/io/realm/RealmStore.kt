// Part of the Realm stand-in (io.realm, Realm Java 10): what Realm's native core does on a device, kept in memory.
// The core ships only as Android native libraries, so on a desktop JVM this class holds the data: one store per
// RealmConfiguration name for the life of the process, one table per model class in insertion order, the managed
// objects being the stored instances themselves. Fields are read and written by reflection: every non-static,
// non-transient field of the model class (up to RealmObject), named in queries by its Java name (as Realm's typed
// queries do; a @RealmField name is only the name inside the file). One writer at a time (writeLock, as Realm's
// write lock); a cancelled transaction puts the tables and every stored field back as they were when it began.
// Readers on other threads are not isolated from a transaction in progress. Every change raises `version`, which
// tells results to run their query again (see Realm).
package io.realm

import io.realm.annotations.PrimaryKey
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

internal class RealmStore {
    private val tables = LinkedHashMap<Class<*>, MutableList<RealmObject>>()
    private val managed: MutableSet<RealmObject> = Collections.newSetFromMap(IdentityHashMap())
    private val openRealms = LinkedHashSet<Realm>()
    private var undo: Undo? = null
    val writeLock = ReentrantLock()

    @Volatile
    var version = 0L
        private set

    @Synchronized
    fun register(realm: Realm) {
        openRealms.add(realm)
    }

    @Synchronized
    fun unregister(realm: Realm) {
        openRealms.remove(realm)
    }

    @Synchronized
    fun <E : RealmObject> all(clazz: Class<E>): List<E> = tables[clazz].orEmpty().map { clazz.cast(it) }

    @Synchronized
    fun isManaged(obj: RealmObject): Boolean = obj in managed

    /**
     * Stores a copy of [obj] (linked models are copied too), or, when its class has a @PrimaryKey and an object
     * with that key is stored, writes the fields into the stored object. Returns the managed object.
     */
    @Synchronized
    fun copyIn(obj: RealmObject, copies: IdentityHashMap<RealmObject, RealmObject> = IdentityHashMap()): RealmObject {
        if (obj in managed) return obj
        copies[obj]?.let { return it }
        val clazz = obj.javaClass
        val table = tables.getOrPut(clazz) { mutableListOf() }
        val key = Schema.primaryKey(clazz)
        val stored = key?.let { table.firstOrNull { row -> it.get(row) == it.get(obj) } }
        val target = stored ?: Schema.newInstance(clazz)
        copies[obj] = target
        for (field in Schema.fields(clazz)) {
            val value = field.get(obj)
            field.set(target, if (value is RealmObject) copyIn(value, copies) else value)
        }
        if (stored == null) {
            table.add(target)
            managed.add(target)
        }
        version++
        return target
    }

    /** An unmanaged copy of the managed [obj], linked models included. */
    @Synchronized
    fun copyOut(obj: RealmObject, copies: IdentityHashMap<RealmObject, RealmObject> = IdentityHashMap()): RealmObject {
        copies[obj]?.let { return it }
        val copy = Schema.newInstance(obj.javaClass)
        copies[obj] = copy
        for (field in Schema.fields(obj.javaClass)) {
            val value = field.get(obj)
            field.set(copy, if (value is RealmObject) copyOut(value, copies) else value)
        }
        return copy
    }

    @Synchronized
    fun deleteAll() {
        tables.clear()
        managed.clear()
        version++
    }

    @Synchronized
    fun begin() {
        undo = Undo()
    }

    @Synchronized
    fun commit(by: Realm) {
        undo = null
        changed(by)
    }

    @Synchronized
    fun rollback(by: Realm) {
        undo?.restore()
        undo = null
        changed(by)
    }

    private fun changed(by: Realm) {
        version++
        openRealms.forEach { it.storeChanged(by) }
    }

    /** The tables and the field values of every stored object when a transaction began. */
    private inner class Undo {
        private val rows = tables.mapValues { it.value.toList() }
        private val values = IdentityHashMap<RealmObject, List<Any?>>().also { saved ->
            managed.forEach { obj -> saved[obj] = Schema.fields(obj.javaClass).map { it.get(obj) } }
        }

        fun restore() {
            tables.clear()
            managed.clear()
            rows.forEach { (clazz, list) ->
                tables[clazz] = list.toMutableList()
                managed.addAll(list)
            }
            values.forEach { (obj, fieldValues) ->
                Schema.fields(obj.javaClass).forEachIndexed { i, field -> field.set(obj, fieldValues[i]) }
            }
        }
    }
}

/** The stored fields of the model classes, found by reflection. */
internal object Schema {
    private val fields = ConcurrentHashMap<Class<*>, List<Field>>()

    fun fields(clazz: Class<*>): List<Field> = fields.getOrPut(clazz) {
        generateSequence<Class<*>>(clazz) { it.superclass }
            .takeWhile { it != RealmObject::class.java && it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
            .onEach { it.isAccessible = true }
            .toList()
    }

    /** The field a query names, by its Java name. */
    fun field(clazz: Class<*>, name: String): Field =
        fields(clazz).firstOrNull { it.name == name }
            ?: throw IllegalArgumentException("Invalid query: field '$name' not found in class '${clazz.simpleName}'.")

    fun primaryKey(clazz: Class<*>): Field? =
        fields(clazz).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }

    fun <E> newInstance(clazz: Class<E>): E =
        clazz.getDeclaredConstructor().also { it.isAccessible = true }.newInstance()
}
