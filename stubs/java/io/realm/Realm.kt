// Stand-in for io.realm.Realm (Realm Java 10). Realm can't run on a desktop JVM: its core is Android native code.
// This keeps Realm's contract for the members the app uses, on the in-memory RealmStore:
// - Realm.init and a default configuration; getDefaultInstance gives one reference-counted instance per thread and
//   configuration, which close() releases. An instance is usable only on its own thread and while open.
// - Write transactions: executeTransaction, begin/commit/cancelTransaction, isInTransaction. Writes need one.
// - copyToRealmOrUpdate (honours @PrimaryKey), copyFromRealm (unmanaged copies), deleteAll, where() queries.
// - Live results: a RealmResults runs its query again once its Realm has moved on. A commit on the Realm's own
//   thread moves it on at once. A commit on another thread moves a Looper thread's Realm on through a message
//   posted to that Looper (Realm's auto-refresh), so the results change between two events of that thread. A Realm
//   on a thread without a Looper always shows the latest data.
package io.realm

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.Closeable

class Realm private constructor(private val configuration: RealmConfiguration, private val store: RealmStore) :
    Closeable {

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    private val thread: Thread = Thread.currentThread()
    private val handler: Handler? = Looper.myLooper()?.let { Handler(it) }
    private var references = 1
    private var closed = false
    private var inTransaction = false

    @Volatile
    private var seenVersion = store.version

    /** The store version this Realm shows; results re-run their query when it changes. */
    internal val version: Long
        get() = if (handler == null) store.version else seenVersion

    val isInTransaction: Boolean
        get() {
            checkIfValid()
            return inTransaction
        }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> {
        checkIfValid()
        return RealmQuery(this, clazz)
    }

    fun beginTransaction() {
        checkIfValid()
        check(!inTransaction) { "The Realm is already in a write transaction" }
        store.writeLock.lock()
        inTransaction = true
        store.begin()
        seenVersion = store.version
    }

    fun commitTransaction() {
        checkInTransaction()
        store.commit(this)
        endTransaction()
    }

    fun cancelTransaction() {
        checkInTransaction()
        store.rollback(this)
        endTransaction()
    }

    private fun endTransaction() {
        inTransaction = false
        store.writeLock.unlock()
    }

    fun executeTransaction(transaction: Transaction) {
        beginTransaction()
        try {
            transaction.execute(this)
            commitTransaction()
        } catch (e: Throwable) {
            if (inTransaction) cancelTransaction()
            throw e
        }
    }

    fun <E : RealmObject> copyToRealmOrUpdate(realmObject: E): E {
        checkInTransaction()
        requireNotNull(Schema.primaryKey(realmObject.javaClass)) {
            "A RealmObject with no @PrimaryKey cannot be updated: ${realmObject.javaClass}"
        }
        @Suppress("UNCHECKED_CAST")
        val stored = store.copyIn(realmObject) as E
        seenVersion = store.version
        return stored
    }

    fun <E : RealmObject> copyToRealmOrUpdate(objects: Iterable<E>): List<E> = objects.map { copyToRealmOrUpdate(it) }

    fun <E : RealmObject> copyFromRealm(realmObject: E): E {
        checkIfValid()
        require(store.isManaged(realmObject)) { "Only valid managed objects can be copied from Realm." }
        @Suppress("UNCHECKED_CAST")
        return store.copyOut(realmObject) as E
    }

    fun <E : RealmObject> copyFromRealm(realmObjects: Iterable<E>): List<E> = realmObjects.map { copyFromRealm(it) }

    fun deleteAll() {
        checkInTransaction()
        store.deleteAll()
        seenVersion = store.version
    }

    /** Releases one reference; the last one closes the instance (cancelling a transaction left open). */
    override fun close() {
        check(Thread.currentThread() === thread) {
            "Realm access from incorrect thread. Realm instance can only be closed on the thread it was created."
        }
        synchronized(lock) {
            if (closed || --references > 0) return
            if (inTransaction) cancelTransaction()
            closed = true
            instances.remove(configuration.name to thread)
            store.unregister(this)
        }
    }

    internal fun checkIfValid() {
        check(!closed) { "This Realm instance has already been closed, making it unusable." }
        check(Thread.currentThread() === thread) {
            "Realm access from incorrect thread. Realm objects can only be accessed on the thread they were created."
        }
    }

    private fun checkInTransaction() {
        checkIfValid()
        check(inTransaction) { "Cannot modify managed objects outside of a write transaction." }
    }

    internal fun <E : RealmObject> rows(clazz: Class<E>): List<E> = store.all(clazz)

    /** Called by the store after a commit or a cancel, by [by] (on its thread) or by any other open Realm. */
    internal fun storeChanged(by: Realm) {
        if (by === this) {
            seenVersion = store.version
        } else {
            handler?.post { seenVersion = store.version }
        }
    }

    companion object {
        private val lock = Any()
        private var applicationContext: Context? = null
        private var defaultConfiguration: RealmConfiguration? = null
        private val stores = HashMap<String, RealmStore>()
        private val instances = HashMap<Pair<String, Thread>, Realm>()

        @JvmStatic
        fun init(context: Context) {
            synchronized(lock) {
                if (applicationContext != null) return
                applicationContext = context.applicationContext ?: context
                defaultConfiguration = RealmConfiguration.Builder().build()
            }
        }

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            synchronized(lock) { defaultConfiguration = configuration }
        }

        @JvmStatic
        fun getDefaultInstance(): Realm {
            synchronized(lock) {
                val configuration = defaultConfiguration
                    ?: throw IllegalStateException("Call `Realm.init(Context)` before calling this method.")
                val key = configuration.name to Thread.currentThread()
                instances[key]?.let {
                    it.references++
                    return it
                }
                val store = stores.getOrPut(configuration.name) { RealmStore() }
                return Realm(configuration, store).also {
                    instances[key] = it
                    store.register(it)
                }
            }
        }

        internal fun checkInitialized() {
            synchronized(lock) {
                checkNotNull(applicationContext) { "Call `Realm.init(Context)` before creating a RealmConfiguration" }
            }
        }
    }
}
