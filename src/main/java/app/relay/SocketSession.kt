package app.relay

import app.nortera.relay.RelayUtil
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import tasks.SocketOpenTask

/**
 * Ties socket callbacks to one connection through generation and epoch. A newer connection or a
 * cleared token makes this session stale.
 */
internal class SocketSession(
    private val generation: Long,
    private val controller: RelayClient,
    private val epoch: Long,
) : WebSocketListener() {
    // Only the connection the client still tracks may act on its state.
    fun isCurrent() = generation == controller.generation && epoch == controller.sequence && controller.token != null

    override fun onOpen(webSocket: WebSocket, response: Response) {
        // The open handling is posted to the controller's handler instead of running on the socket
        // callback thread.
        controller.handler.post(SocketOpenTask(this, controller, webSocket))
    }

    // Parsed here, off the main thread: a "snapshot" carries the lists, a "changed" only names the
    // change.
    override fun onMessage(webSocket: WebSocket, text: String) {
        val parsed = runCatching {
            val message = JSONObject(text)
            val type = message.getString("type")
            type to if (type == "snapshot") RelayUtil.parseSnapshot(message.getJSONObject("snapshot")) else null
        }
        controller.handler.post(RelayUpdateTask(this, parsed, controller, webSocket, 0))
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        controller.handler.post(RelayUpdateTask(this, response, controller, t as? Exception, 1))
    }

    // A close from the relay reconnects like a failure without a response.
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
        controller.handler.post(RelayUpdateTask(this, null, controller, null, 1))
    }
}
