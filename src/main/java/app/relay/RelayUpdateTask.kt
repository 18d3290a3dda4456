/*
 * Runs on the client's handler thread and applies one outcome of a relay WebSocket session there.
 * Kind 0 receives a parsed message result: a parse error closes the socket and reports a failure,
 * a snapshot resets the reconnect counter, stores the snapshot and marks the link LIVE, and a
 * "changed" message requests agent messages again. Other kinds receive the HTTP response and
 * exception of a failed or closing socket and choose between locking, a connection error and a
 * reconnect. Each path returns early when its session is no longer current, so an outdated socket
 * changes nothing.
 */
package app.relay

import android.os.SystemClock
import okhttp3.Response
import okhttp3.WebSocket
import javax.net.ssl.SSLException
import kotlin.Result

internal class RelayUpdateTask(
    private val session: SocketSession,
    private val argument: Any?,
    private val client: RelayClient,
    private val extra: Any?,
    private val kind: Int,
) : Runnable {
    // Kind 0 applies a parsed relay message; any other kind handles a failed connection.
    override fun run() {
        when (kind) {
            0 -> {
                // The cast runs before the currency check, so kind 0 must always be given a
                // WebSocket as extra.
                val webSocket = extra as WebSocket
                if (!session.isCurrent()) return
                val result = argument as Result<Pair<String, Snapshot?>>
                val error = result.exceptionOrNull()
                if (error != null) {
                    client.closeSocket(webSocket)
                    client.onConnectFailed("The relay sent an invalid update.")
                    return
                }
                val (type, snapshot) = result.getOrThrow()
                // Every valid message, snapshot or change alike, restarts this timer.
                client.connectStartedAt = SystemClock.elapsedRealtime()
                if (snapshot != null) {
                    client.reconnectAttempts = 0
                    val model = client.listener
                    if (model != null) {
                        val store = model.stateStore
                        val current = store.value
                        // With no stored state yet the snapshot is not saved, but the status below
                        // still becomes LIVE.
                        if (current != null) {
                            // Forget the selected computer once the snapshot no longer lists it.
                            if (model.selectedTarget != null && snapshot.computers.none { it.id == model.selectedTarget }) {
                                model.selectedTarget = null
                            }
                            // copy replaces only the snapshot and keeps every other field of the
                            // stored state.
                            store.value = current.copy(snapshot = snapshot)
                        }
                    }
                    client.listener?.setState(ConnectionStatus.LIVE, "Connected to relay")
                } else if (type == "changed") {
                    client.listener?.requestAgentMessages()
                }
            }
            else -> {
                val response = argument as Response?
                val failure = extra as Exception?
                if (!session.isCurrent()) return
                // Order matters: 401 locks first, then SSL errors or 3xx codes, then 403, and
                // anything else, including a null response from a close, reconnects.
                when {
                    response?.code == 401 -> client.listener?.lock("Your session expired. Unlock again.", false)
                    // With a null response, code in 300..399 is false; a 302 without an SSL error
                    // still reports the secure connection message.
                    failure is SSLException || response?.code in 300..399 -> client.onConnectFailed("Secure connection failed. Check your relay's HTTPS certificate and address.")
                    response?.code == 403 -> client.onConnectFailed("This relay refused the Android connection.")
                    else -> client.scheduleReconnect()
                }
            }
        }
    }
}
