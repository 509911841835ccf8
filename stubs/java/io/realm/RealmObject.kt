// Stand-in for io.realm.RealmObject (Realm Java 10): the base class of the app's Realm models. A managed object
// is the instance kept in the in-memory store (RealmStore); its fields are plain fields.
package io.realm

abstract class RealmObject
