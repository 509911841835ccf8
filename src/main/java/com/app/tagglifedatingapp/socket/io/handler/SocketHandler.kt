/*
 * Wraps one Socket.IO client for a single user id. Building the handler creates the socket,
 * registers its event handlers and connects at once. Each connect emits a join carrying the user
 * id, and incoming events and acks are passed to the one SocketListener set through
 * setSocketListener. The handlers read that field only when they fire, so a listener set after
 * construction still gets later events; events that arrive while it is null are dropped.
 * SocketConstants.IsSocketConnecting is set true when setup starts and cleared only by the connect
 * handler.
 */
package com.app.tagglifedatingapp.socket.io.handler

import android.annotation.SuppressLint

import com.app.tagglifedatingapp.socket.io.SocketListener
import com.app.tagglifedatingapp.socket.io.socketconstants.SocketConstants
import com.app.tagglifedatingapp.socket.io.socketconstants.SocketEvents
import com.app.tagglifedatingapp.utility.Logs

import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter

import org.json.JSONObject
import com.app.tagglifedatingapp.networkadapter.retrofit.RetrofitClient

@SuppressLint("Registered")
class SocketHandler(private val userId: String) {

    private var TAG: String = SocketHandler::class.java.simpleName

    private val socketPort: Int = 3000

    private var socketUrl: String = "https://203.0.113.10:$socketPort/"

    /**
     * Stays null if IO.socket throws, and connectSocket then retries the whole setup.
     */
    private var socket: Socket? = null
    private var socketListener: SocketListener? = null

    init {
        // Runs before any caller can set a listener, so the first events may find socketListener
        // still null.
        initSocket()
    }

    @SuppressLint("CheckResult")
    private fun initSocket() {
        SocketConstants.IsSocketConnecting = true
        try {
            socket = IO.socket(RetrofitClient.resolve(socketUrl))
            socket!!.on(Socket.EVENT_CONNECT) {
                SocketConstants.IsSocketConnecting = false
                Logs.printMessages(TAG, ("Socket Connected ..."))
                // Runs on every connect event, so the server gets a join each time the socket
                // connects.
                joinSocket()
                socketListener?.isSocketConnected(socket?.connected()!!)

            }
                .on(Socket.EVENT_CONNECT_ERROR) {
                    Logs.printMessages(TAG, ("connect_error ${it[0]}"))
                    socketListener?.onSocketConnectionError(it[0])
                }
                .on(Socket.EVENT_DISCONNECT) {
                    try {
                        socketListener?.isSocketConnected(socket?.connected()!!)
                    } catch (ex: java.lang.Exception) {
                        Logs.printMessages(TAG, ("disconnect --- ${ex.message}"))
                    }
                }
                .on(SocketEvents.ReadMessage) {
                    // the whole argument array is handed over as a single element
                    socketListener?.onReadMessage(it)
                }
                .on(SocketEvents.ReceiveMessage) {
                    // Only the first argument is used, and it is read as JSON text; text that does
                    // not parse throws inside this handler.
                    socketListener?.onReceiveMessage(JSONObject(it[0].toString()))
                }

        // Called only after every handler is registered, so no early event is missed.
        socket!!.connect()
    } catch (e:
    Exception) {
        // Any setup failure is only logged, and socket may stay null.
        Logs.printMessages(TAG, (e.message))
    }
}

private fun joinSocket() {
    val param = JSONObject()
    param.put("id", userId)

    // Sends {"id": userId}; the first ack argument, parsed as JSON, goes to onJoinedSocket.
    socket!!.emit(SocketEvents.JoinSocket, param, Ack {
        socketListener?.onJoinedSocket(JSONObject(it[0].toString()))
    })
}

val socketIO: Socket? get() {
    return socket
}

fun connectSocket() {
    // Reuses an existing socket so its handlers are not registered again on a new instance.
    if (socket != null) socket!!.connect() else initSocket()
}

fun setSocketListener(socketListener: SocketListener) {
    this.socketListener = socketListener
}

fun emitNewMessage(params: JSONObject) {
    // The server's ack reply, parsed from its first argument, is passed to onSendMessage.
    socket?.emit(SocketEvents.SendNewMessage, params, Ack {
        socketListener?.onSendMessage(JSONObject(it[0].toString()))
    })
}

fun emitReadMessages(params: JSONObject): Emitter? {
    // No ack is requested; returns null when there is no socket.
    return socket?.emit(SocketEvents.ReadMessage, params)
}



}
