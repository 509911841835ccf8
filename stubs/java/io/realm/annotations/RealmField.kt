// Stand-in for io.realm.annotations.RealmField (Realm Java 10): the internal name a field is stored under. Queries on
// typed models name fields as the Java class does, so the name changes nothing in this in-memory stand-in.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class RealmField(val name: String = "")
