// Stand-in for io.realm.RealmResults (Realm Java 10): the live, read-only list a query gives. It runs its query again
// whenever its Realm has moved on since the last run (see Realm), so an adapter holding it sees later writes without
// asking again. Iterating goes over the rows of one run, as Realm's snapshot iterators do. Like Realm's, it can be
// read only on its Realm's thread and while that Realm is open.
package io.realm

class RealmResults<E : RealmObject> internal constructor(private val realm: Realm, private val query: () -> List<E>) :
    AbstractList<E>() {

    private var version = realm.version
    private var rows = query()

    private fun rows(): List<E> {
        realm.checkIfValid()
        val current = realm.version
        if (current != version) {
            version = current
            rows = query()
        }
        return rows
    }

    override val size: Int
        get() = rows().size

    override fun get(index: Int): E = rows()[index]

    override fun iterator(): Iterator<E> = rows().iterator()
}
