// Stand-in for io.realm.RealmConfiguration (Realm Java 10): names the Realm that Realm.getDefaultInstance() opens.
// In the stand-in the name keys the in-memory store (RealmStore) that holds that Realm's data.
package io.realm

class RealmConfiguration private constructor(internal val name: String) {

    class Builder {
        private var name = "default.realm"

        init {
            Realm.checkInitialized()
        }

        fun name(filename: String): Builder {
            require(filename.isNotEmpty()) { "A non-empty filename must be provided" }
            name = filename
            return this
        }

        /**
         * On a device Realm then deletes a file written with an older schema instead of migrating it. A store kept
         * in memory never holds an older schema, so there is nothing to do.
         */
        fun deleteRealmIfMigrationNeeded(): Builder = this

        fun build(): RealmConfiguration = RealmConfiguration(name)
    }
}
