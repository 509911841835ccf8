// Stand-in for io.realm.annotations.PrimaryKey (Realm Java 10): marks the field whose value identifies a stored
// object, so that Realm.copyToRealmOrUpdate replaces the object already stored with that value.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
