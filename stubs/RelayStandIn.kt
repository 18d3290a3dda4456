// Stand-in for the user's relay server (a server that commands other machines): HTTPS and the /live
// WebSocket on 127.0.0.1, with in-memory computers, agents, pairing codes and transfers seeded from
// stubs/relay-seed.json. Every reply is computed from the request and this state.
package stubs

import java.io.File
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

class RelayStandIn(val apiKey: String = "relay-api-key-0123456789-abcdefghijkl") : Dispatcher() {
    private val server = MockWebServer()
    private val random = SecureRandom()
    private val seed = JSONObject(File("stubs/relay-seed.json").readText())
    val devices = LinkedHashMap<String, JSONObject>()
    val agents = LinkedHashMap<String, JSONObject>()
    val messages = HashMap<String, JSONArray>()
    val pairingCodes = HashMap<String, JSONObject>()
    val transfers = HashMap<String, JSONObject>()
    val phones = LinkedHashSet<String>()
    val tokens = HashSet<String>()
    private val challenges = HashMap<String, JSONObject>()
    private val enrollments = LinkedHashMap<String, Long>()
    private val sockets = ArrayList<WebSocket>()
    val requests = ArrayList<String>()
    lateinit var origin: String

    init {
        seed.getJSONArray("devices").forEachObject { devices[it.getString("id")] = it }
        seed.getJSONArray("agents").forEachObject { agent ->
            messages[key(agent)] = agent.remove("messages") as JSONArray? ?: JSONArray()
            agents[key(agent)] = agent
        }
        seed.getJSONObject("pairingCodes").let { codes -> codes.keys().forEach { pairingCodes[it] = codes.getJSONObject(it) } }
    }

    // Starts HTTPS with a certificate made here and has the JVM trust it through javax.net.ssl.trustStore.
    fun start(): RelayStandIn {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1")
            .addSubjectAlternativeName("localhost").build()
        val serverCertificates = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("relay", certificate.certificate) }
        val file = File.createTempFile("relay-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { trust.store(it, "changeit".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        server.useHttps(serverCertificates.sslSocketFactory(), false)
        server.dispatcher = this
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        origin = "https://127.0.0.1:${server.port}"
        return this
    }

    override fun shutdown() { runCatching { server.shutdown() } }

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        val path = request.path.orEmpty()
        requests += "${request.method} $path"
        val body = request.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")
        if (path.startsWith("/api/native/auth/")) {
            if (path == "/api/native/auth/enrollment") return if (bearer in tokens) enrollment() else error(401, "Sign in again.")
            if (bearer != apiKey) return error(401, "That API key was not accepted.")
            return when (path) {
                "/api/native/auth/options" -> options(body)
                "/api/native/auth/verify" -> verify(body)
                else -> error(404, "Not found.")
            }
        }
        if (bearer !in tokens) return error(401, "Your session expired.")
        if (path == "/live") return MockResponse().withWebSocketUpgrade(LiveListener())
        val parts = path.removePrefix("/api/").split('/')
        return when {
            path == "/api/auth/touch" -> ok()
            path == "/api/auth/logout" -> { tokens.remove(bearer); ok() }
            path == "/api/pairing/inspect" -> pairingCodes[body.optString("code")]?.let { JSONObject(it.toString()).ok() }
                ?: error(404, "That pairing code is not known. Check it on your computer.")
            path == "/api/pairing/approve" -> approvePairing(body)
            parts[0] == "devices" && parts.size == 2 && request.method == "DELETE" -> disconnect(parts[1])
            parts[0] == "devices" && parts.getOrNull(2) == "command" -> command(parts[1], body)
            path == "/api/transfers/prepare" -> prepare(body)
            parts[0] == "transfers" && parts.size == 3 -> if (parts[2] == "review") review(parts[1], body) else commit(parts[1], body)
            parts[0] == "transfers" && parts.size == 2 -> transferStatus(parts[1], request.method == "DELETE")
            else -> error(404, "Not found.")
        }
    }

    private fun options(body: JSONObject): MockResponse {
        val publicKey = body.getString("publicKey")
        val link = body.optString("enrollmentToken")
        val kind = when {
            publicKey in phones -> "authenticate"
            link.isNotEmpty() -> if ((enrollments[link] ?: 0L) > System.currentTimeMillis()) "register"
                else return error(409, "That device-link code expired or was already used.")
            phones.isEmpty() -> "register"
            else -> return error(409, "This relay already has a trusted phone. Authorize this phone with a device-link code.")
        }
        val id = UUID.randomUUID().toString()
        val challenge = JSONObject().put("protocol", "agent-remote/android-auth/v1").put("origin", origin)
            .put("challengeId", id).put("credentialId", sha256Hex(publicKey)).put("kind", kind)
            .put("nonce", token(24)).put("expiresAt", System.currentTimeMillis() + 120_000)
        val payload = challenge.toString().toByteArray()
        challenges[id] = JSONObject().put("publicKey", publicKey).put("payload", Base64.getEncoder().encodeToString(payload))
            .put("kind", kind).put("link", link).put("expiresAt", challenge.getLong("expiresAt"))
        return JSONObject().put("challengeId", id).put("kind", kind)
            .put("payload", Base64.getUrlEncoder().withoutPadding().encodeToString(payload)).ok()
    }

    // Checks the phone's ECDSA signature over the challenge with the public key the challenge was made for.
    private fun verify(body: JSONObject): MockResponse {
        val challenge = challenges.remove(body.optString("challengeId")) ?: return error(401, "Unknown unlock request.")
        if (challenge.getLong("expiresAt") < System.currentTimeMillis()) return error(401, "Unlock request expired.")
        val publicKey = challenge.getString("publicKey")
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getUrlDecoder().decode(publicKey)))
        val valid = runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update(Base64.getDecoder().decode(challenge.getString("payload")))
                verify(Base64.getUrlDecoder().decode(body.getString("signature")))
            }
        }.getOrDefault(false)
        if (!valid) return error(401, "The phone's signature was not valid.")
        if (challenge.getString("kind") == "register") {
            enrollments.remove(challenge.getString("link"))
            phones += publicKey
        }
        return JSONObject().put("token", "arn_" + token(36).also { tokens += "arn_$it" }).ok()
    }

    // What the user's unlocked browser does: makes a one-use device-link code.
    fun linkCode(): String = synchronized(this) { enrollment(); enrollments.keys.last() }

    private fun enrollment(): MockResponse {
        val code = token(32)
        val expiresAt = System.currentTimeMillis() + 300_000
        enrollments[code] = expiresAt
        return JSONObject().put("enrollmentToken", code).put("expiresAt", expiresAt).ok()
    }

    private fun approvePairing(body: JSONObject): MockResponse {
        val pending = pairingCodes[body.optString("code")]
        if (pending == null || pending.getString("requestId") != body.optString("requestId")) return error(404, "That pairing code is not known.")
        pairingCodes.remove(body.getString("code"))
        devices[pending.getString("id")] = JSONObject().put("id", pending.getString("id")).put("name", pending.getString("name"))
            .put("platform", pending.getString("platform")).put("connected", true).put("sources", JSONArray()).put("workspaces", JSONArray())
        return changed(JSONObject().put("deviceId", pending.getString("id")))
    }

    private fun disconnect(id: String): MockResponse {
        devices.remove(id) ?: return error(404, "Unknown computer.")
        agents.values.removeIf { it.getString("deviceId") == id }
        return changed(JSONObject())
    }

    private fun command(deviceId: String, body: JSONObject): MockResponse {
        val device = devices[deviceId] ?: return error(404, "Unknown computer.")
        if (!device.optBoolean("connected")) return error(409, "Computer is offline.")
        val agent = agents["$deviceId/${body.optString("agentId")}"]
        val history = agent?.let { messages.getValue(key(it)) }
        return when (body.optString("action")) {
            "agent.messages" -> history?.let { JSONObject().put("messages", it).ok() } ?: error(404, "Unknown agent.")
            "agent.prompt" -> {
                agent ?: return error(404, "Unknown agent.")
                history!!.put(message("user", "", body.getString("text")))
                agent.put("status", "working")
                changed(JSONObject())
            }
            "agent.stop" -> {
                agent ?: return error(404, "Unknown agent.")
                agent.put("status", "idle")
                history!!.put(message("tool", "Turn stopped", "Stopped from the phone."))
                changed(JSONObject())
            }
            "agent.approval", "agent.answer" -> {
                agent ?: return error(404, "Unknown agent.")
                val approvals = agent.getJSONArray("approvals")
                val index = (0 until approvals.length()).firstOrNull { approvals.getJSONObject(it).getString("id") == body.optString("approvalId") }
                    ?: return error(409, "This request is no longer pending.")
                val title = approvals.getJSONObject(index).getString("title")
                approvals.remove(index)
                val reply = body.optString("decision").ifEmpty { body.optJSONObject("answers").toString() }
                history!!.put(message("tool", title, reply))
                agent.put("status", if (approvals.length() == 0) "working" else "waiting")
                changed(JSONObject())
            }
            "agent.create" -> {
                val source = device.getJSONArray("sources").objects().firstOrNull { it.getString("id") == body.optString("sourceId") }
                    ?: return error(404, "Unknown agent source.")
                val id = "agent-${agents.size + 1}"
                val created = newAgent(id, deviceId, body.getString("text").take(60), source, body.getString("workspace"))
                messages[key(created)] = JSONArray().put(message("user", "", body.getString("text")))
                agents[key(created)] = created
                changed(JSONObject().put("agentId", id))
            }
            "agent.models" -> device.getJSONArray("sources").objects().firstOrNull { it.getString("id") == body.optString("sourceId") }
                ?.let { JSONObject().put("models", it.optJSONArray("models") ?: JSONArray()).ok() } ?: error(404, "Unknown agent source.")
            else -> error(400, "Unknown action.")
        }
    }

    private fun prepare(body: JSONObject): MockResponse {
        val agent = agents["${body.optString("fromDeviceId")}/${body.optString("agentId")}"] ?: return error(404, "Unknown agent.")
        val from = devices.getValue(agent.getString("deviceId"))
        val to = devices[body.optString("toDeviceId")] ?: return error(404, "Unknown destination computer.")
        val source = to.getJSONArray("sources").objects().firstOrNull { it.getString("id") == body.optString("sourceId") }
            ?: return error(404, "Unknown agent source.")
        val history = messages.getValue(key(agent)).objects().filter { it.getString("role") != "tool" }
        val context = history.joinToString("\n\n") { "${it.getString("role")}: ${it.getString("text")}" }
        val transfer = JSONObject().put("id", UUID.randomUUID().toString()).put("status", "review").put("agentKey", key(agent))
            .put("from", JSONObject().put("deviceId", from.getString("id")).put("deviceName", from.getString("name")))
            .put("destination", JSONObject().put("deviceId", to.getString("id")).put("deviceName", to.getString("name"))
                .put("provider", source.getString("provider")).put("sourceId", source.getString("id")).put("workspace", body.getString("workspace")))
            .put("includedMessages", history.size).put("redactions", 0)
        reviewed(transfer, context)
        transfers[transfer.getString("id")] = transfer
        return JSONObject(transfer.toString()).ok()
    }

    private fun review(id: String, body: JSONObject): MockResponse {
        val transfer = transfers[id]?.takeIf { it.getString("status") == "review" } ?: return error(404, "This transfer is no longer open.")
        reviewed(transfer, body.getString("context"))
        return JSONObject(transfer.toString()).ok()
    }

    private fun commit(id: String, body: JSONObject): MockResponse {
        val transfer = transfers[id]?.takeIf { it.getString("status") == "review" } ?: return error(404, "This transfer is no longer open.")
        if (transfer.getString("reviewHash") != body.optString("reviewHash")) return error(409, "Review the changed context first.")
        val sourceAgent = agents.getValue(transfer.getString("agentKey"))
        val destination = transfer.getJSONObject("destination")
        val deviceId = destination.getString("deviceId")
        val source = devices.getValue(deviceId).getJSONArray("sources").objects().first { it.getString("id") == destination.getString("sourceId") }
        val created = newAgent("agent-${agents.size + 1}", deviceId, "Transferred · ${sourceAgent.getString("title")}", source, destination.getString("workspace"))
            .put("status", "idle").put("handoff", JSONObject().put("id", id).put("fromDeviceId", transfer.getJSONObject("from").getString("deviceId"))
                .put("fromDeviceName", transfer.getJSONObject("from").getString("deviceName")).put("phase", "paused").put("nativeSessionId", ""))
        messages[key(created)] = JSONArray().put(message("user", "Transferred context", transfer.getString("context")))
        agents[key(created)] = created
        transfer.put("status", "completed").put("destinationDeviceId", deviceId).put("agentId", created.getString("id"))
        broadcast()
        return JSONObject(transfer.toString()).ok()
    }

    private fun transferStatus(id: String, cancel: Boolean): MockResponse {
        val transfer = transfers[id] ?: return error(404, "Unknown transfer.")
        if (cancel && transfer.getString("status") == "review") transfer.put("status", "cancelled")
        return JSONObject(transfer.toString()).ok()
    }

    private fun reviewed(transfer: JSONObject, context: String) {
        transfer.put("context", context).put("reviewHash", sha256Hex(context))
    }

    private fun newAgent(id: String, deviceId: String, title: String, source: JSONObject, workspace: String) = JSONObject()
        .put("id", id).put("deviceId", deviceId).put("title", title).put("provider", source.getString("provider"))
        .put("directory", workspace).put("status", "working").put("preview", title).put("sourceId", source.getString("id"))
        .put("parentId", "").put("updatedAt", System.currentTimeMillis()).put("approvals", JSONArray())
        .put("capabilities", JSONObject().put("messages", true).put("prompt", true).put("stop", true))

    private fun message(role: String, title: String, text: String) =
        JSONObject().put("id", UUID.randomUUID().toString()).put("role", role).put("title", title).put("text", text)

    // Tells every live phone that something changed, then sends the new snapshot.
    private fun changed(reply: JSONObject): MockResponse {
        broadcast()
        return reply.put("ok", true).ok()
    }

    private fun broadcast() {
        sockets.forEach { it.send(JSONObject().put("type", "changed").toString()); it.send(snapshot()) }
    }

    fun snapshot(): String = synchronized(this) {
        JSONObject().put("type", "snapshot").put("snapshot", JSONObject()
            .put("devices", JSONArray(devices.values.map { JSONObject(it.toString()).apply { optJSONArray("sources")?.objects()?.forEach { s -> s.remove("models") } } }))
            .put("agents", JSONArray(agents.values.map { JSONObject(it.toString()) }))).toString()
    }

    private inner class LiveListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@RelayStandIn) { sockets += webSocket }
            webSocket.send(snapshot())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(this@RelayStandIn) { sockets -= webSocket }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(this@RelayStandIn) { sockets -= webSocket }
        }
    }

    private fun key(agent: JSONObject) = "${agent.getString("deviceId")}/${agent.getString("id")}"
    private fun token(bytes: Int) = ByteArray(bytes).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
    private fun sha256Hex(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun JSONObject.ok() = MockResponse().setHeader("Content-Type", "application/json").setBody(toString())
    private fun ok() = JSONObject().put("ok", true).ok()
    private fun error(code: Int, text: String) = JSONObject().put("error", text).ok().setResponseCode(code)
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    private fun JSONArray.forEachObject(action: (JSONObject) -> Unit) = objects().forEach(action)
}
