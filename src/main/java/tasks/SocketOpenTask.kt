package tasks

import app.relay.RelayClient
import app.relay.SocketSession
import okhttp3.WebSocket

/** Runs on the main thread once a socket opens; a socket opened for a stale session is closed. */
internal class SocketOpenTask(
    private val session: SocketSession,
    private val client: RelayClient,
    private val webSocket: WebSocket,
) : Runnable {
    override fun run() {
        if (!session.isCurrent()) client.closeSocket(webSocket)
    }
}
