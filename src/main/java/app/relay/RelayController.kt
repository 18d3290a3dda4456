/*
 * Keeps one relay connection for the UI and publishes its state through stateStore and
 * agentsStore. Unlocking sends the phone's public key to the auth options endpoint, then
 * AuthOptionsHandler signs the challenge and calls verifyChallenge, whose LoginCallback calls
 * applySession to store the token and connect. Each stage carries the client generation captured
 * at the start, so answers from an earlier attempt are dropped. lock, fail and onCleared tear the
 * connection down and clear the pending challenge. Device commands go through sendDeviceCommand,
 * which refuses to send unless the session is live and the target computer is connected.
 */
package app.relay

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import app.nortera.relay.RelayUtil
import app.relay.keys.KeyVault
import java.io.File
import java.net.URLEncoder
import java.security.KeyStore
import java.util.LinkedHashMap
import java.util.concurrent.Executors
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import org.json.JSONObject

class RelayController
    (application: Application) : ViewModel() {
    val stateStore = MutableLiveData<AgentSession?>(AgentSession(null, false))
    val agentsStore = MutableLiveData<List<ChatMessage>>(emptyList())
    val client = RelayClient()
    val mainHandler = Handler(Looper.getMainLooper())
    val prefs = application.getSharedPreferences("relay-settings", Context.MODE_PRIVATE)
    // Keys live under noBackupFilesDir, and AndroidKeyStore must be loaded with a null parameter
    // before any entry can be read.
    val agentKeyVault = KeyVault().apply {
        directory = File(application.noBackupFilesDir, "relay-keys")
        keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    }
    // A single worker thread, so tasks submitted here run one at a time in order.
    val executor = Executors.newSingleThreadExecutor(RelayThreadFactory(1))
    var relayIdentity = ""
    // Incremented by lock, fail and onCleared.
    var epoch = 0L
    // Set by unlock and cleared by applySession, lock and fail; verifyChallenge proceeds only
    // while this is present and its epoch matches.
    var pendingChallenge: UnlockContext? = null
    // Set only by handleUnlockError and carried into each new AgentSession that lock and fail
    // publish.
    var keyRejected = false
    val connectivity = application.getSystemService(ConnectivityManager::class.java)
    var activeNetwork = connectivity.activeNetwork
    var lastActivity = SystemClock.elapsedRealtime()
    // Time of the last touch request sent to the server; touchSession compares against it to
    // throttle those requests.
    var lastTouch = lastActivity
    var selectedAgentId: String? = null
    var selectedTarget: String? = null
    // Incremented on lock and on every agent selection; requestAgentMessages passes the current
    // value to MessagesCallback.
    var messageSeq = 0L
    // Keeps requestAgentMessages from starting a second fetch while one is outstanding.
    var messagesInFlight = false
    val pendingRequests = LinkedHashMap<String, Any>()
    var linkCodeUsed = false
    val networkCallback = NetworkMonitor(this)

    // The callback is registered before the initial state is read, and the startup task is posted
    // so that it runs after construction has finished.
    init {
        val startup = StartupTask(this)
        client.listener = this
        connectivity.registerDefaultNetworkCallback(networkCallback)
        val initialNetwork = activeNetwork
        // True only when an active network exists and reports internet capability; a null
        // capabilities result counts as unavailable.
        val availableInitially = initialNetwork != null &&
            connectivity.getNetworkCapabilities(initialNetwork)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        client.onNetworkChanged(availableInitially, forceReconnect = false)
        mainHandler.post(startup)
    }

    fun getRelayUrl() = prefs.getString("relay_url", "").orEmpty()

    // Returns false for a blank URL and also when parsing throws, because runCatching turns any
    // exception into the default.
    fun hasStoredKey(): Boolean {
        val url = getRelayUrl()
        return url.isNotBlank() && runCatching {
            val identity = RelayUtil.trimTrailingSlash(RelayUtil.parseRelayUrl(url))
            agentKeyVault.forRelay(identity).baseFile.exists()
        }.getOrDefault(false)
    }

    fun unlock(baseUrl: String, apiKey: String, enrollmentToken: String?,
               remember: Boolean, callback: ChallengeCallback) {
        try {
            require(apiKey.length in 32..512) { "Enter your relay API key (at least 32 characters)." }
            val clean = RelayUtil.parseRelayUrl(baseUrl)
            val identity = RelayUtil.trimTrailingSlash(clean)
            // The rejection flag survives retries against the same relay and is cleared only when
            // the user switches to a different one.
            if (relayIdentity.isNotEmpty() && relayIdentity != identity) keyRejected = false
            relayIdentity = identity
            linkCodeUsed = false
            enrollmentToken?.takeIf(String::isNotBlank)?.let {
                val trimmed = it.trim()
                // A trimmed code must be 30 to 100 characters from letters, digits, underscore and
                // hyphen; anything else stops the unlock with the pairing hint.
                require(Regex("[A-Za-z0-9_-]{30,100}").matches(trimmed)) {
                    "Paste the full device-link code from your browser. Computer pairing codes are different."
                }
            }
            // Resetting before assigning the new base URL ensures no request or selection from the
            // previous relay survives into this attempt.
            client.reset(true)
            client.baseUrl = clean
            selectedAgentId = null
            selectedTarget = null
            pendingRequests.clear()
            agentsStore.value = emptyList()
            val signer = PublicKeyHolder(RelayUtil.trimTrailingSlash(clean))
            val body = JSONObject()
                .put("publicKey", signer.publicKeyBase64())
                .put("name", "${Build.MANUFACTURER} ${Build.MODEL}".take(80))
            enrollmentToken?.takeIf(String::isNotBlank)?.let { body.put("enrollmentToken", it.trim()) }
            stateStore.value = AgentSession("Requesting secure unlock…", keyRejected)
            // The generation captured here travels with the challenge; verifyChallenge compares it
            // with client.generation to drop stale responses.
            val requestEpoch = client.generation
            pendingChallenge = UnlockContext(RelayUtil.trimTrailingSlash(clean), requestEpoch, remember)
            client.sendRequest(
                "/api/native/auth/options",
                body,
                apiKey,
                confirmDelivery = false,
                AuthOptionsHandler(this, enrollmentToken, callback, signer, requestEpoch, apiKey)
            )
        } catch (error: Exception) {
            // Validation failures from require or URL parsing are routed through fail, which bumps
            // the epoch and resets the client.
            fail(error.message ?: "Unable to unlock.")
        }
    }

    fun verifyChallenge(challengeId: String, signature: ByteArray, apiKey: String, requestEpoch: Long) {
        if (requestEpoch != client.generation) return
        val context = pendingChallenge?.takeIf { it.epoch == requestEpoch } ?: return
        client.sendRequest(
            "/api/native/auth/verify",
            JSONObject()
                .put("challengeId", challengeId)
                .put("signature", Base64.encodeToString(signature,
                    Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)),
            apiKey,
            confirmDelivery = false,
            LoginCallback(this, context, apiKey, requestEpoch)
        )
    }

    fun cancelTransfer(id: String) {
        // URLEncoder uses form encoding, so a space becomes "+"; replacing it gives a path-safe
        // "%20", as in "a b" to "a+b" to "a%20b". A literal plus becomes "%2B" and is left as is.
        val encoded = URLEncoder.encode(id, "UTF-8").replace("+", "%20")
        client.sendRequest(
            "/api/transfers/${encoded}",
            null,
            null,
            confirmDelivery = false,
            { },
            "DELETE"
        )
    }

    fun resetMessage() {
        keyRejected = false
        stateStore.value = stateStore.value?.copy(message = "", keyRejected = false)
    }

    fun requestAgentMessages() {
        val agent = findSelectedAgent()
        // Nothing is fetched unless the selected agent can receive messages, no fetch is in
        // flight, the session is LIVE and the agent is not offline.
        if (agent?.canMessage != true || messagesInFlight) return
        if (stateStore.value?.status != ConnectionStatus.LIVE || agent.status == "offline") return
        val requestSequence = messageSeq
        val deviceId = agent.deviceId
        val command = JSONObject()
            .put("action", "agent.messages")
            .put("agentId", agent.id)
        messagesInFlight = true
        sendDeviceCommand(deviceId, command, interactive = false, MessagesCallback(requestSequence, this))
    }

    fun sendDeviceCommand(
        deviceId: String,
        body: JSONObject,
        interactive: Boolean,
        done: (Result<Any?>) -> Any?
    ) {
        val current = stateStore.value ?: return
        // Refusals are reported through done synchronously, with code 0, rather than by throwing.
        if (!current.active || current.status != ConnectionStatus.LIVE ||
            current.snapshot.computers.none { it.id == deviceId && it.connected }) {
            done(Result.failure(RequestError(0,
                "Computer is offline. Wait for it to reconnect.")))
            return
        }
        // The sending flag allows only one interactive command at a time; background commands skip
        // this check and leave the flag alone.
        if (interactive && current.sending) {
            done(Result.failure(RequestError(0,
                "Wait for the current instruction to finish sending.")))
            return
        }
        if (interactive) {
            touchSession()
            stateStore.value = current.copy(sending = true)
        }
        val encoded = URLEncoder.encode(deviceId, "UTF-8").replace("+", "%20")
        // Only interactive commands request confirmed delivery.
        client.sendRequest("/api/devices/${encoded}/command", body, null,
            confirmDelivery = interactive, CommandResultHandler(interactive, this, done))
    }

    fun touchSession() {
        lastActivity = SystemClock.elapsedRealtime()
        val current = stateStore.value ?: return
        // Sends at most one touch per 60 seconds. With lastTouch at 0 s, activity at 45 s sends
        // nothing, while activity at 61 s sends and moves lastTouch to 61 s.
        if (!current.active || lastActivity - lastTouch <= 60_000L) return
        lastTouch = lastActivity
        client.sendRequest("/api/auth/touch", JSONObject(), null, false, { })
    }

    fun applySession(token: String) {
        pendingChallenge = null
        keyRejected = false
        linkCodeUsed = false
        lastActivity = SystemClock.elapsedRealtime()
        lastTouch = lastActivity
        // The session starts active in LOCKED status, and the client connection that follows moves
        // it on through setState.
        stateStore.value = AgentSession(active = true, status = ConnectionStatus.LOCKED)
        // Tokens must start with "arn_" and be 40 to 100 characters long.
        client.token = token.also { require(it.startsWith("arn_") && it.length in 40..100) }
        client.reconnectAttempts = 0
        client.connect()
    }

    fun lock(message: String = "", notifyServer: Boolean = true) {
        // Bumping both epoch and messageSeq makes any answer still in flight recognizable as
        // stale.
        epoch++
        pendingChallenge = null
        client.reset(notifyServer)
        messageSeq++
        messagesInFlight = false
        selectedAgentId = null
        selectedTarget = null
        pendingRequests.clear()
        agentsStore.value = emptyList()
        linkCodeUsed = false
        stateStore.value = AgentSession(message, keyRejected)
    }

    fun selectAgent(agentId: String?) {
        selectedAgentId = agentId
        messageSeq++
        messagesInFlight = false
        agentsStore.value = emptyList()
        requestAgentMessages()
    }

    fun stopAgent() {
        val agent = findSelectedAgent() ?: return
        val deviceId = agent.deviceId
        val command = JSONObject().put("action", "agent.stop").put("agentId", agent.id)
        sendDeviceCommand(deviceId, command, interactive = true) { result ->
            result.exceptionOrNull()?.message?.let { setErrorMessage(it) }
        }
    }

    // Unlike lock, the agent selection and pending requests are kept; only the unlock attempt and
    // the connection are reset.
    fun fail(message: String) {
        epoch++
        pendingChallenge = null
        client.reset(notifyServer = true)
        // A consumed device-link code cannot be retried; tell the user to create a new one.
        val shown = if (linkCodeUsed) {
            message + "\nThat link code has been used. Create a fresh code before trying again."
        } else {
            message
        }
        linkCodeUsed = false
        stateStore.value = AgentSession(shown.take(1_200), keyRejected)
    }

    fun handleUnlockError(error: Throwable) {
        val rejected = when {
            // Each matched case supplies a specific hint and sets keyRejected. For example, a 409
            // reading "Enrollment token expired" is lowercased, matches "enrollment token" plus
            // "expired", and gets the fresh-code message; other errors keep their own text.
            error is KeyChangedError -> "Your phone’s biometric signing key changed. Reconnect this " +
                "phone using a device-link code from your unlocked browser."
            error is RequestError && error.code == 409 -> {
                val text = error.message.orEmpty().lowercase()
                when {
                    text.contains("device-link code") ||
                    (text.contains("enrollment token") &&
                        (text.contains("expired") || text.contains("used"))) ->
                        "That authorization code expired or was already used. Create a fresh code in " +
                            "your unlocked browser, then reconnect this phone."
                    text.contains("already has a trusted phone") ||
                    text.contains("authorize this phone") ||
                    text.contains("request authorization for this phone") ->
                        "Your API key was accepted, but this phone’s signing key is not recognized. " +
                            "Get a device-link code from your unlocked browser and paste it below."
                    else -> null
                }
            }
            else -> null
        }
        if (rejected != null) keyRejected = true
        fail(rejected ?: (error.message ?: "Unable to unlock."))
    }

    fun setState(value: ConnectionStatus, message: String) {
        val current = stateStore.value ?: return
        // Repeating the current status is ignored, so entering LIVE triggers only one message
        // fetch.
        if (current.status == value) return
        stateStore.value = current.copy(status = value, message = message)
        if (value == ConnectionStatus.LIVE) requestAgentMessages()
    }

    fun findSelectedAgent(): Agent? {
        val session = stateStore.value ?: return null
        val snapshot = session.snapshot
        // Matches on qualifiedId, then decorates the agent with the snapshot's connection state
        // for the current status.
        val base = snapshot.agents.firstOrNull { it.qualifiedId == selectedAgentId } ?: return null
        return with(RelayUtil) { base.withConnectionState(snapshot, session.status) }
    }


    fun setErrorMessage(message: String) {
        // Capped at 1,200 characters, like fail.
        stateStore.value = stateStore.value?.copy(message = message.take(1_200))
    }

    override fun onCleared() {
        epoch++
        client.reset(notifyServer = true)
        client.listener = null
        // A null token removes every pending callback and message, including a startup task that
        // has not yet run.
        mainHandler.removeCallbacksAndMessages(null)
        executor.shutdown()
        connectivity.unregisterNetworkCallback(networkCallback)
    }
}
