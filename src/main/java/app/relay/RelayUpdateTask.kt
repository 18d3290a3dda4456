package app.relay

import android.os.SystemClock
import okhttp3.Response
import okhttp3.WebSocket
import javax.net.ssl.SSLException
import kotlin.Result

internal class RelayUpdateTask(
    private val session: SocketSession,
    private val argument: Any?,
    private val controller: RelayClient,
    private val extra: Any?,
    private val kind: Int,
) : Runnable {
    // Kind 0 applies a parsed relay message; any other kind handles a failed connection.
    override fun run() {
        when (kind) {
            0 -> {
                val webSocket = extra as WebSocket
                // Updates from a replaced or signed-out connection are dropped.
                if (!session.isCurrent()) return
                val result = argument as Result<Pair<String, Snapshot?>>
                val error = result.exceptionOrNull()
                // A message that failed to parse closes the socket and fails the connection
                // instead of being skipped.
                if (error != null) {
                    controller.closeSocket(webSocket)
                    controller.onConnectFailed("The relay sent an invalid update.")
                    return
                }
                val (binding, snapshot) = result.getOrThrow()
                controller.connectStartedAt = SystemClock.elapsedRealtime()
                if (snapshot != null) {
                    // A full snapshot resets the reconnect attempt count.
                    controller.reconnectAttempts = 0
                    val app = controller.listener
                    if (app != null) {
                        val store = app.stateStore
                        val current = store.value
                        // With no stored state there is nothing to merge the snapshot into, but
                        // the mode still switches to LIVE.
                        if (current != null) {
                            // Forget the selected computer once the snapshot no longer lists it.
                            if (app.selectedTarget != null && snapshot.computers.none { it.id == app.selectedTarget }) {
                                app.selectedTarget = null
                            }
                            store.value = current.copy(snapshot = snapshot)
                        }
                    }
                    controller.listener?.setState(ConnectionStatus.LIVE, "Connected to relay")
                } else if (binding == "changed") {
                    controller.listener?.requestAgentMessages()
                }
            }
            else -> {
                val response = argument as Response?
                val failure = extra as Exception?
                if (!session.isCurrent()) return
                // Order matters. 401 locks the app first, then TLS errors and redirects report a
                // certificate or address problem, and 403 reports a refusal. Everything else
                // reconnects, including failures with no response.
                when {
                    response?.code == 401 -> controller.listener?.lock("Your session expired. Unlock again.", false)
                    // With no response the code is null, so the range check is false.
                    failure is SSLException || response?.code in 300..399 -> controller.onConnectFailed("Secure connection failed. Check your relay's HTTPS certificate and address.")
                    response?.code == 403 -> controller.onConnectFailed("This relay refused the Android connection.")
                    else -> controller.scheduleReconnect()
                }
            }
        }
    }
}
