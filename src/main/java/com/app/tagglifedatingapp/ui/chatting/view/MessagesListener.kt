/*
 * Callbacks for a sent message, named by its unique id, and for a message stored in Realm.
 */
package com.app.tagglifedatingapp.ui.chatting.view

interface MessagesListener {
    fun notifyMessageSent(uniqueId: String)
    fun onMessageInsertedToRealm()
}
