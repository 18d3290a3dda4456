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
    private val client: RelayClient,
    private val epoch: Long,
) : WebSocketListener() {
    // Only the connection the client still tracks may act on its state.
    fun isCurrent() = generation == client.generation && epoch == client.sequence && client.token != null

    override fun onOpen(webSocket: WebSocket, response: Response) {
        // The open handling is posted to the client's handler instead of running on the socket
        // callback thread.
        client.handler.post(SocketOpenTask(this, client, webSocket))
    }

    // Parsed here, off the main thread: a "snapshot" carries the lists, a "changed" only names the
    // change.
    override fun onMessage(webSocket: WebSocket, text: String) {
        val parsed = runCatching {
            val message = JSONObject(text)
            val type = message.getString("type")
            type to if (type == "snapshot") RelayUtil.parseSnapshot(message.getJSONObject("snapshot")) else null
        }
        client.handler.post(RelayUpdateTask(this, parsed, client, webSocket, 0))
    }

    override fun onFailure(webSocket: WebSocket, error: Throwable, response: Response?) {
        client.handler.post(RelayUpdateTask(this, response, client, error as? Exception, 1))
    }

    // A close from the relay reconnects like a failure without a response.
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
        client.handler.post(RelayUpdateTask(this, null, client, null, 1))
    }
}
