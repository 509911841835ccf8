// Stand-in for io.realm.RealmQuery (Realm Java 10): the query Realm.where() starts, for the operators the app uses.
// Conditions (equalTo on integer and text fields) are ANDed unless or() stands between two of them; beginGroup and
// endGroup bracket conditions. sort and limit apply in the order they are called, as Realm's descriptors do (so sort
// descending, limit n, sort ascending gives the newest n, oldest first). Fields are named by their Java names; an
// unknown field or a value of the wrong type is refused, as by Realm. findAll gives live RealmResults, findFirst the
// first match or null.
package io.realm

class RealmQuery<E : RealmObject> internal constructor(private val realm: Realm, private val clazz: Class<E>) {

    /** Conditions in brackets; each term says whether or() came before it. */
    private class Group(val orBefore: Boolean) {
        val terms = mutableListOf<Pair<Boolean, (Any) -> Boolean>>()
    }

    private val groups = ArrayDeque(listOf(Group(false)))
    private var orNext = false
    private val steps = mutableListOf<(List<E>) -> List<E>>()

    fun equalTo(fieldName: String, value: String?): RealmQuery<E> =
        condition(fieldName, { it == String::class.java }) { it == value }

    fun equalTo(fieldName: String, value: Int?): RealmQuery<E> =
        condition(fieldName, { it.kotlin.javaObjectType in INTEGER_TYPES }) {
            (it as Number?)?.toLong() == value?.toLong()
        }

    fun beginGroup(): RealmQuery<E> {
        realm.checkIfValid()
        groups.addLast(Group(orNext))
        orNext = false
        return this
    }

    fun endGroup(): RealmQuery<E> {
        realm.checkIfValid()
        check(groups.size > 1) { "endGroup() without a beginGroup()" }
        val group = groups.removeLast()
        groups.last().terms.add(group.orBefore to matcher(group))
        return this
    }

    fun or(): RealmQuery<E> {
        realm.checkIfValid()
        check(groups.last().terms.isNotEmpty()) { "Missing left-hand side of OR" }
        orNext = true
        return this
    }

    fun sort(fieldName: String, sortOrder: Sort): RealmQuery<E> = sort(arrayOf(fieldName), arrayOf(sortOrder))

    fun sort(fieldNames: Array<String>, sortOrders: Array<Sort>): RealmQuery<E> {
        realm.checkIfValid()
        require(fieldNames.isNotEmpty() && fieldNames.size == sortOrders.size) {
            "Number of fields and sort orders do not match."
        }
        val comparator = fieldNames.indices.map { i ->
            val field = Schema.field(clazz, fieldNames[i])
            @Suppress("UNCHECKED_CAST")
            val ascending = Comparator<E> { a, b ->
                compareValues(field.get(a) as Comparable<Any>?, field.get(b) as Comparable<Any>?)
            }
            if (sortOrders[i] == Sort.DESCENDING) ascending.reversed() else ascending
        }.reduce { first, next -> first.then(next) }
        steps.add { rows -> rows.sortedWith(comparator) }
        return this
    }

    fun limit(limit: Long): RealmQuery<E> {
        realm.checkIfValid()
        require(limit >= 1) { "Only positive numbers above 0 are allowed. Yours was: $limit" }
        steps.add { rows -> rows.take(minOf(limit, Int.MAX_VALUE.toLong()).toInt()) }
        return this
    }

    fun findAll(): RealmResults<E> {
        realm.checkIfValid()
        return RealmResults(realm, plan())
    }

    fun findFirst(): E? {
        realm.checkIfValid()
        return plan()().firstOrNull()
    }

    private fun condition(fieldName: String, accepts: (Class<*>) -> Boolean, test: (Any?) -> Boolean): RealmQuery<E> {
        realm.checkIfValid()
        val field = Schema.field(clazz, fieldName)
        require(accepts(field.type)) { "Field '$fieldName': type mismatch. Was ${field.type.simpleName}." }
        groups.last().terms.add(orNext to { row: Any -> test(field.get(row)) })
        orNext = false
        return this
    }

    /** The query as it stands now, run anew on each call. */
    private fun plan(): () -> List<E> {
        check(groups.size == 1) { "Missing endGroup()" }
        val filter = matcher(groups.first())
        val steps = steps.toList()
        return { steps.fold(realm.rows(clazz).filter(filter)) { rows, step -> step(rows) } }
    }

    private fun matcher(group: Group): (Any) -> Boolean {
        val terms = group.terms.toList()
        return { row ->
            terms.foldIndexed(true) { i, matched, (orBefore, term) ->
                when {
                    i == 0 -> term(row)
                    orBefore -> matched || term(row)
                    else -> matched && term(row)
                }
            }
        }
    }

    private companion object {
        val INTEGER_TYPES = setOf(
            Int::class.javaObjectType, Long::class.javaObjectType, Short::class.javaObjectType, Byte::class.javaObjectType
        )
    }
}
