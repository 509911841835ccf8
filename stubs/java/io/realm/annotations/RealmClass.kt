// Stand-in for io.realm.annotations.RealmClass (Realm Java 10): marks a model class Realm stores.
package io.realm.annotations

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class RealmClass
