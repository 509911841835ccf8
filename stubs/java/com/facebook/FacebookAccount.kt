// Part of the Facebook SDK stand-in: the signed-in account. It comes from the Java system property
// `facebook.account`, a JSON object such as
// {"id":"1000000000000001","email":"tess@example.com","name":"Tess Tester","gender":"female"}.
// Unset (or not a JSON object with an "id") means no account: sign-in is cancelled. Never any network.
package com.facebook

import org.json.JSONObject

internal object FacebookAccount {
    const val PROPERTY = "facebook.account"

    fun read(): JSONObject? {
        val text = System.getProperty(PROPERTY)?.trim()
        if (text.isNullOrEmpty()) return null
        return try {
            JSONObject(text).takeIf { it.optString("id").isNotEmpty() }
        } catch (e: Exception) {
            null
        }
    }
}
