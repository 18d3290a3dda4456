/*
 * Runs one relay session: JSON API calls and a "/live" WebSocket over a restricted OkHttp client,
 * with state changes reported to the listener. The base URL and token gate the work: sendRequest
 * fails fast without a URL, and connect, reconnectNow and scheduleReconnect do nothing without a
 * token. Every teardown increments sequence before cancelling the old socket on the shared
 * executor, and reset also increments generation. Callbacks and sockets receive these counters as
 * they stood when created.
 */
package app.relay

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import okhttp3.ConnectionSpec
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import org.json.JSONObject

class RelayClient {
    companion object {
        /**
         * Two daemon threads, so they never keep the process alive; socket cancels and session
         * cleanup run here instead of on the caller's thread.
         */
        @JvmField
        val executor: ExecutorService =
            Executors.newFixedThreadPool(2) { r ->
                Thread(r, "Secure Coding Agent relay networking").apply { isDaemon = true }
            }

    }
    var listener: RelayController? = null
    /**
     * Restricted TLS only, with no redirects and no automatic retries; callTimeout caps a whole
     * call at 40 s, and pings probe the WebSocket every 10 s.
     */
    val httpClient = OkHttpClient.Builder()
        .connectionSpecs(listOf(ConnectionSpec.RESTRICTED_TLS))
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .callTimeout(40, TimeUnit.SECONDS)
        .pingInterval(10, TimeUnit.SECONDS)
        .build()
    /**
     * Reconnect runnables are posted to the main looper, so a delayed connect() runs on the main
     * thread.
     */
    val handler = Handler(Looper.getMainLooper())
    var token: String? = null
    var baseUrl: HttpUrl? = null
    var generation = 0L
    var sequence = 0L
    var socket: WebSocket? = null
    var reconnectAttempts = 0
    var connectStartedAt = 0L
    var online = true
    var reconnectTask: Runnable? = null

    fun closeSocket(closing: WebSocket?) {
        closing?.let { executor.execute { it.cancel() } }
    }

    // Drops the live socket and reports the failure to the listener.
    fun onConnectFailed(message: String) {
        sequence += 1
        closeSocket(socket)
        socket = null
        reconnectTask?.let(handler::removeCallbacks)
        listener?.setState(ConnectionStatus.FAILED, message)
    }

    fun reset(notifyServer: Boolean) {
        // Token and URL are captured before clearing so SessionCleanupTask can still reach the
        // server with them.
        val notifyToken = this.token
        val notifyBaseUrl = this.baseUrl
        generation += 1
        sequence += 1
        token = null
        reconnectTask?.let(handler::removeCallbacks)
        reconnectTask = null
        val closing = socket
        socket = null
        val pending = httpClient.dispatcher.runningCalls().toList() + httpClient.dispatcher.queuedCalls().toList()
        // Requests tagged with ClosingCallback are left out of the cleanup.
        val activeCalls = pending.filterNot { it.request().tag(ClosingCallback::class.java) != null }
        executor.execute(SessionCleanupTask(closing, activeCalls, this, notifyServer, notifyToken, notifyBaseUrl))
    }

    fun sendRequest(path: String, payload: JSONObject? = null, tokenOverride: String? = null, confirmDelivery: Boolean = false, done: (Result<JSONObject>) -> Unit, method: String = if (payload == null) "GET" else "POST") {
        // An override token wins over the session token; generation is snapshotted at send time
        // for RelayCallback.
        val allowedToken = tokenOverride ?: token; val allowedGeneration = generation
        val url = baseUrl ?: run { done(Result.failure(RequestError(0,"Choose your relay first."))); return }
        // Breaking this throws IllegalArgumentException to the caller rather than reporting
        // through done; "/api/x?y=1" is rejected.
        require(path.startsWith("/api/") && !path.contains('?') && !path.contains('#'))
        val requestUrl = url.newBuilder().encodedPath(path).build()
        // A null payload becomes "{}", but the body is attached only when the method is not GET or
        // HEAD.
        val body = (payload ?: JSONObject()).toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val builder = Request.Builder().url(requestUrl).header("Accept", "application/json")
            .method(method, if (method != "GET" && method != "HEAD") body else null)
        allowedToken?.let { builder.header("Authorization", "Bearer $it") }
        // Each call gets a fresh UUID, and the client never retries on its own.
        if (confirmDelivery) builder.header("Idempotency-Key", java.util.UUID.randomUUID().toString())
        httpClient.newCall(builder.build()).enqueue(RelayCallback(confirmDelivery, this, allowedGeneration, tokenOverride, done))
    }

    fun connect() {
        val allowedToken = token ?: return
        if (!online) { listener?.setState(ConnectionStatus.OFFLINE, "No network. Your computers keep working."); return }; val allowedGeneration = generation
        // Pre-increment, so if sequence was 4 this socket gets 5.
        val allowedSequence = ++sequence
        val url = baseUrl ?: return; listener?.setState(ConnectionStatus.CONNECTING, "Connecting to your relay…")
        connectStartedAt = SystemClock.elapsedRealtime(); val request = Request.Builder().url(
            url.newBuilder().encodedPath("/live").build()
        ).header("Authorization", "Bearer $allowedToken").build()
        socket = httpClient.newWebSocket(request, SocketSession(allowedGeneration, this, allowedSequence))
    }

    /**
     * No change and no force means nothing happens; online is updated even without a token, and on
     * loss the socket is torn down and OFFLINE reported.
     */
    fun onNetworkChanged(available:Boolean,forceReconnect:Boolean){if(online==available&&!forceReconnect)return;online=available;token?: return;if(available) reconnectNow() else{sequence++;closeSocket(socket);socket=null;reconnectTask?.let(handler::removeCallbacks);listener?.setState(ConnectionStatus.OFFLINE,"No network. Your computers keep working.")}}
    /**
     * Zeroing reconnectAttempts makes the next scheduleReconnect wait from 1 s again.
     */
    fun reconnectNow() { token?: return; if(!online)return; reconnectTask?.let(handler::removeCallbacks); sequence++; closeSocket(socket); socket = null; reconnectAttempts = 0; connect() }
    fun scheduleReconnect() {
        token ?: return
        if (!online) return; sequence++; closeSocket(socket); socket = null
        listener?.setState(ConnectionStatus.OFFLINE, "Connection lost. Reconnecting…")
        reconnectTask?.let(handler::removeCallbacks)
        // Exponential backoff capped at 30 s, plus up to a quarter of it as jitter.
        val base = minOf(30_000L, 1_000L shl minOf(reconnectAttempts++, 5))
        // Kept so a later connect, teardown or network change can remove it from the handler.
        reconnectTask = Runnable { connect() }.also {
            handler.postDelayed(
                it,
                base + Random.nextLong(0, base / 4 + 1)
            )
        }
    }
}
