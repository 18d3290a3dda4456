package app.relay

import okhttp3.Response
import okhttp3.WebSocket
import tasks.SocketOpenTask

/**
 * Ties socket callbacks to one connection through generation and epoch. A newer connection or a
 * cleared token makes this session stale.
 */
internal class SocketSession(
    private val generation: Long,
    private val controller: RelayClient,
    private val epoch: Long,
) {
    // Only the connection the client still tracks may act on its state.
    fun isCurrent() = generation == controller.generation && epoch == controller.sequence && controller.token != null

    fun onOpen(webSocket: WebSocket, response: Response) {
        // The open handling is posted to the controller's handler instead of running on the socket
        // callback thread.
        controller.handler.post(SocketOpenTask(this, controller, webSocket))
    }
}
