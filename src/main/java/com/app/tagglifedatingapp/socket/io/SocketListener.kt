package com.app.tagglifedatingapp.socket.io

import org.json.JSONObject

interface SocketListener {

    /**
     * @param isConnected is Socket connected information
     */
    fun isSocketConnected(isConnected: Boolean)

    /**
     * @param response Type of Any
     * @param event Type of String send with event
     */
    fun onEvent(event: String, vararg response: Any): Unit?

    /**
     * @param response return JoinSocket
     */
    fun onJoinedSocket(response: JSONObject)

    /**
     * @param response type of any return error response
     */
    fun onSocketConnectionError(vararg response: Any): Unit?

    /**
     * @param response SendMessage
     */
    fun onSendMessage(response: JSONObject)


    /**
     * @param response ReadMessage
     */
    fun onReadMessage(vararg response: Any): Unit?

    /**
     * @param response ReceiveMessage
     */
    fun onReceiveMessage(response: JSONObject)


    /**
     * @param response onRequestStatus
     */
    fun onRequestStatusUpdate(response: JSONObject) {

    }
}
