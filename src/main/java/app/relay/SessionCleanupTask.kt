package app.relay

import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.WebSocket

/**
 * Ends a session: cancels the socket and the calls, evicts pooled entries, then optionally logs
 * out.
 */
class SessionCleanupTask(
    val webSocket: WebSocket?,
    val calls: List<Call>,
    val client: RelayClient,
    val sendLogout: Boolean,
    val token: String?,
    val url: HttpUrl?,
) : Runnable {
    override fun run() {
        webSocket?.cancel()
        calls.forEach { it.cancel() }

        // Idle pooled connections are closed; connections still carrying calls stay.
        client.httpClient.connectionPool.evictAll()

        // Logout needs the flag, a token and a url. Its result is not awaited.
        if (sendLogout && token != null && url != null) BackgroundTask(url, token, client, 0).run()
    }
}
