// Stand-in for the Facebook SDK's com.facebook.GraphRequest: only the "me" request. executeAsync answers
// on the main looper from the stand-in account (FacebookAccount), with the fields asked for in the
// "fields" parameter (id and name when none are asked for), as the Graph API does. Never any network.
package com.facebook

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class GraphRequest private constructor(private val accessToken: AccessToken?,
                                       private val callback: GraphJSONObjectCallback) {
    private var parameters = Bundle()

    fun interface GraphJSONObjectCallback {
        fun onCompleted(json: JSONObject, response: GraphResponse)
    }

    fun setParameters(parameters: Bundle) {
        this.parameters = parameters
    }

    fun executeAsync() {
        Handler(Looper.getMainLooper()).post { execute() }
    }

    private fun execute() {
        val account = FacebookAccount.read()
        if (accessToken == null || account == null || account.optString("id") != accessToken.userId) {
            val error = FacebookException("No signed-in Facebook account for this access token")
            callback.onCompleted(JSONObject(), GraphResponse(null, error))
            return
        }
        val fields = (parameters.getString("fields") ?: "id,name").split(",").map { it.trim() }
        val json = JSONObject()
        json.put("id", account.getString("id"))
        fields.filter { account.has(it) }.forEach { json.put(it, account.get(it)) }
        callback.onCompleted(json, GraphResponse(json, null))
    }

    companion object {
        @JvmStatic
        fun newMeRequest(accessToken: AccessToken?, callback: GraphJSONObjectCallback): GraphRequest =
                GraphRequest(accessToken, callback)
    }
}
