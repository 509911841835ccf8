/*
 * Event names used with Socket.IO emit and on; they must match the server's names exactly.
 */
package com.app.tagglifedatingapp.socket.io.socketconstants

object SocketEvents {

    const val JoinSocket = "JoinSocket"
    const val SendNewMessage = "SendNewMessage"
    const val ReceiveMessage = "ReceiveMessage"
    const val Disconnect = "disconnect"
    const val RequestStatus= "RequestStatus"
    const val ReadMessage = "ReadMessage"
}
