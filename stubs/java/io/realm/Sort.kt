// Stand-in for io.realm.Sort (Realm Java 10): the order a RealmQuery sorts a field in.
package io.realm

enum class Sort { ASCENDING, DESCENDING }
