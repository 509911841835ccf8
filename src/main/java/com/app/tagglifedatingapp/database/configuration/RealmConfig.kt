package com.app.tagglifedatingapp.database.configuration

import android.content.Context
import io.realm.Realm
import io.realm.RealmConfiguration

/**
 * Sets up Realm for the app. TaggLifeApplication calls getInstance at start: the first call initialises Realm and
 * makes the app's configuration the default one, which every Realm.getDefaultInstance() (RealmManager) opens.
 */
object RealmConfig {
    private const val REALM_NAME = "tagglife.realm"
    private var configuration: RealmConfiguration? = null

    @Synchronized
    fun getInstance(context: Context): RealmConfiguration {
        configuration?.let { return it }
        Realm.init(context)
        // The stored chats are a copy of the server's, so a changed schema starts afresh instead of migrating.
        return RealmConfiguration.Builder().name(REALM_NAME).deleteRealmIfMigrationNeeded().build().also {
            Realm.setDefaultConfiguration(it)
            configuration = it
        }
    }
}
