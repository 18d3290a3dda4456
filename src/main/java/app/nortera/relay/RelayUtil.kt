/*
 * Turns relay input into app data and display rows. It checks a relay address, then parses a relay
 * JSON snapshot into Snapshot, ComputerInfo and Agent values, with a size limit on every list and
 * string. buildAgentList then flattens that snapshot into rows: each computer's row first, then
 * its agents as a tree. Along the way it calls withConnectionState to set each agent's live status
 * and addAgentTree to place children under their parents. The other helpers are independent and
 * cover HTTP headers, TLS handshakes, edge effects, biometric prompts and answering approval
 * dialogs.
 */
package app.nortera.relay

import app.relay.Agent
import app.relay.AgentStatusComparator
import app.relay.ApprovalSubmitter
import app.relay.ChatKey
import app.relay.ComputerInfo
import app.relay.ConnectionStatus
import app.relay.DeferredComputation
import app.relay.DeviceHeaderItem
import app.relay.EmptyKey
import app.relay.Snapshot
import app.relay.TouchGuard

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EdgeEffect
import android.widget.TextView

import androidx.biometric.BiometricPrompt.CryptoObject

import app.nortera.MainActivity
import app.nortera.R

import okhttp3.CipherSuite
import okhttp3.Handshake
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.TlsVersion
import okhttp3.internal.isSensitiveHeader
import okio.ByteString.Companion.toByteString

import java.io.IOException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.logging.Logger

import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession

import kotlin.reflect.KClass


import org.json.JSONArray
import org.json.JSONObject

abstract class RelayUtil() {

  companion object {
  @JvmStatic
  fun readJsonObjects(
    array: JSONArray?,
    max: Int
  ): List<JSONObject> {
    // A missing array counts as empty, while an array longer than max fails the require. Example:
    // 101 items with max 100 throws IllegalArgumentException, and 100 items pass.
    if (array == null) return emptyList()
    require(array.length() <= max) { "The relay returned too many items." }
    return List(array.length()) { index -> array.getJSONObject(index) }
  }

  @JvmStatic
  fun parseRelayUrl(input: String): HttpUrl {
    require(input.trim().length > 0) { "Enter your relay's HTTPS address." }
    val clean = input.trim()
    // Control characters (codes below 32 and 127) and backslashes are rejected before OkHttp
    // parses the text, so they get this message rather than being normalised by the parser.
    require(clean.none { it.code < 32 || it.code == 127 } && !clean.contains('\\')) { "Invalid relay address." }
    val url =
      try {
        clean.toHttpUrl()
      } catch (e: IllegalArgumentException) {
        // toHttpUrl throws IllegalArgumentException on malformed input, and that is mapped to null
        // so the require below can report it.
        null
      }
    require(url != null) { "Enter a valid HTTPS relay address." }
    // A valid http address parses, but this check still refuses it.
    require(url.scheme == "https") { "Use HTTPS for your relay connection." }
    // Only a bare origin passes: no login, no path beyond "/", no query and no fragment.
    require(
      url.username.isEmpty() && url.password.isEmpty() && url.encodedPath == "/" &&
        url.query == null &&
        url.fragment == null
    ) { "Use just the HTTPS address, without a path, key, or login details." }
    return url
  }

  @JvmStatic
  fun pinSha256(certificate: X509Certificate): String {
    require(certificate != null) { "Certificate pinning requires X509 certificates" }
    // The pin is "sha256/" plus the base64 SHA-256 of the DER-encoded public key. This is the pin
    // format used by OkHttp's CertificatePinner.
    return "sha256/" + certificate.publicKey.encoded.toByteString().sha256().base64()
  }

  @JvmStatic
  fun parseSnapshot(value: JSONObject): Snapshot {
    // Computer entries are capped at 100. Each one's sources are checked for length only and then
    // kept as raw JSONObjects, so withConnectionState later reads their "id" and "connected"
    // fields directly.
    val computers =
      readJsonObjects(value.optJSONArray("devices"), 100).map {
        ComputerInfo(
          id = it.requireString("id", 64),
          name = it.requireString("name", 48),
          platform = it.requireString("platform", 80),
          connected = it.optBoolean("connected"),
          sources =
            readJsonObjects(it.optJSONArray("sources"), 100).onEach { source ->
              source.requireString("label", 200)
              source.requireString("error", 1_000)
            },
          workspaces = it.optJSONArray("workspaces").strings(100, 2_000)
        )
      }
    // Up to 2,000 agents are read. Any check that fails throws and stops the whole snapshot parse,
    // not just the one agent.
    val agents =
      readJsonObjects(value.optJSONArray("agents"), 2_000).map { agent ->
        val controls = agent.optJSONObject("capabilities") ?: JSONObject()
        // Each approval is checked down through up to 30 questions, each with up to 30 options,
        // but it is stored as raw JSON, not as a typed value.
        val approvals =
          readJsonObjects(agent.optJSONArray("approvals"), 100).onEach { approval ->
            approval.requireString("id", 200)
            approval.requireString("title", 500)
            approval.requireString("detail", 24_000)
            readJsonObjects(approval.optJSONArray("questions"), 30).forEach { question ->
              question.requireString("id", 200)
              question.requireString("question", 12_000)
              readJsonObjects(question.optJSONArray("options"), 30).forEach { option ->
                option.requireString("label", 500)
                option.requireString("description", 2_000)
              }
            }
          }
        // A missing status becomes "" through requireString, and "" is not among the six allowed
        // values, so it fails.
        val status = agent.requireString("status", 20).also { require(it in listOf("working", "waiting", "idle", "error", "offline", "unknown")) }
        val provider = agent.requireString("provider", 20).also { require(it == "opencode" || it == "codex") }
        // handoff stays null when the key is absent; when present, only its field lengths are
        // checked.
        val handoff =
          agent.optJSONObject("handoff")?.also { handoff ->
            handoff.requireString("id", 36)
            handoff.requireString("fromDeviceId", 64)
            handoff.requireString("fromDeviceName", 48)
            handoff.requireString("phase", 20)
            handoff.requireString("nativeSessionId", 200)
          }
        // updatedAt defaults to 0 through optLong when absent. The string fields default to "",
        // and an empty parentId marks a root agent.
        Agent(
          id = agent.requireString("id", 300),
          deviceId = agent.requireString("deviceId", 64),
          title = agent.requireString("title", 500),
          provider = provider,
          directory = agent.requireString("directory", 2_000),
          status = status,
          preview = agent.requireString("preview", 2_000),
          canMessage = controls.optBoolean("messages"),
          canPrompt = controls.optBoolean("prompt"),
          canStop = controls.optBoolean("stop"),
          approvals = approvals,
          handoff = handoff,
          sourceId = agent.requireString("sourceId", 100),
          parentId = agent.requireString("parentId", 300),
          updatedAt = agent.optLong("updatedAt")
        )
      }
    return Snapshot(agents, computers)
  }

  private fun JSONArray?.strings(
    max: Int,
    itemMax: Int
  ): List<String> {
    if (this == null) return emptyList()
    require(length() <= max) { "The relay returned too many choices." }
    // The list length is checked before any item is read. Each item is then checked against
    // itemMax, so one oversized entry rejects the whole array.
    return List(length()) { getString(it) }.onEach { require(it.length <= itemMax) }
  }

  @JvmStatic
  fun JSONObject.requireString(
    key: String,
    max: Int
  ): String {
    val value = optString(key, "")
    // The length is counted in UTF-16 chars, and the error message names only the key, not the
    // oversized value.
    require(value.length <= max) { "The relay returned an oversized $key field." }
    return value
  }

  @JvmStatic
  fun Agent.withConnectionState(
    snapshot: Snapshot,
    connectionMode: ConnectionStatus
  ): Agent {
    // The device is matched by deviceId, and the source by the raw "id" field. If no source
    // matches, the source's connection state is ignored.
    val device = snapshot.computers.firstOrNull { it.id == deviceId }
    val source = device?.sources?.firstOrNull { it.optString("id") == sourceId }
    // An agent stays live only when the mode is LIVE, its device is connected, its source is
    // connected or missing, and it is not already "offline". Example: an "idle" agent with one
    // approval on a live device comes back as "waiting".
    return if (connectionMode == ConnectionStatus.LIVE && device?.connected == true && (source == null || source.optBoolean("connected")) && status != "offline") {
      if (approvals.isNotEmpty()) copy(status = "waiting") else this
    } else {
      // Offline agents lose their approvals, so no stale request can be answered from the list.
      copy(status = "offline", approvals = emptyList())
    }
  }

  @JvmStatic
  fun buildAgentList(
    snapshot: Snapshot,
    filterStatus: String,
    deviceFilter: String?,
    connectionMode: ConnectionStatus,
    search: String
  ): ArrayList<Any> {
    val items = ArrayList<Any>()
    // A null deviceFilter keeps every computer.
    snapshot.computers.filter { deviceFilter == null || it.id == deviceFilter }.forEach { computer ->
      val computerId = computer.id
      val connected = computer.connected && connectionMode == ConnectionStatus.LIVE
      // Status is adjusted before filtering, so an "offline" filter also matches agents whose
      // computer is disconnected.
      val allAgents = snapshot.agents.filter { it.deviceId == computerId }.map { it.withConnectionState(snapshot, connectionMode) }
      val visibleAgents =
        allAgents.filter {
          (filterStatus == "all" || it.status == filterStatus) &&
            (search.isBlank() || "${it.title} ${it.directory} ${it.provider} ${computer.name}".contains(search.trim()))
        }
      // A computer with nothing visible is left out entirely, unless the view is unfiltered ("all"
      // and a blank search). In that case its row and an empty note still appear.
      if (visibleAgents.isNotEmpty() || (filterStatus == "all" && search.isBlank())) {
      items.add(DeviceHeaderItem(computer, connected, allAgents.size))
      if (visibleAgents.isEmpty()) {
        // The message is chosen in order: offline first, then no agents at all, then agents that
        // exist but none match.
        items.add(
          EmptyKey(
            computerId,
            if (!connected) "Offline. Reconnect this computer to see fresh status." else if (allAgents.isEmpty()) "No agents yet on this computer." else "No agents match this filter on this computer."
          )
        )
      } else {
        val byId = allAgents.associateBy { it.id }
        // Visible agents plus every ancestor that leads up to them.
        val keptIds = visibleAgents.map { it.id }.toMutableSet()
        for (agent in visibleAgents) {
          var id = agent.id
          var parentId = agent.parentId
          // seen stops the walk up a parent chain that loops. For example, with A's parent B and
          // B's parent A, the walk ends at A. It also ends when the parent is not on this device.
          val seen = LinkedHashSet<String>().also { it.add(id) }
          while (parentId.isNotEmpty() && seen.add(parentId) && byId.containsKey(parentId)) {
            keptIds.add(parentId)
            id = parentId
            parentId = byId.getValue(id).parentId
          }
        }
        val tree = allAgents.filter { it.id in keptIds }.sortedWith(AgentStatusComparator())
        // The grouping keeps the sorted order inside each group, and root agents all fall under
        // the key "".
        val childrenByParent = tree.groupByTo(LinkedHashMap()) { it.parentId }
        val placed = LinkedHashSet<String>()
        // Agents whose parent was not kept are placed first, each as the root of its own subtree.
        tree.filter { it.parentId !in keptIds }.forEach { addAgentTree(placed, items, childrenByParent, it, 0) }
        // This second pass places anything the first missed: agents caught in parent cycles, and
        // the children that addAgentTree cut off at depth 32. Each starts again at depth 0.
        tree.filter { it.id !in placed }.forEach { addAgentTree(placed, items, childrenByParent, it, 0) }
      }
      }
    }
    return items
  }

  @JvmStatic
  fun getEdgeDistance(edgeEffect: EdgeEffect): Float {
    // EdgeEffect.getDistance only exists from API 31; older versions report no stretch.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      return edgeEffect.distance
    }
    return 0f
  }

  @JvmStatic
  fun onEdgePull(
    edgeEffect: EdgeEffect,
    dx: Float,
    y: Float
  ): Float {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // onPullDistance returns how much of the pull it used. Older versions have no such value, so
      // the whole dx is treated as used.
      return edgeEffect.onPullDistance(dx, y)
    } else {
      edgeEffect.onPull(dx, y)
      return dx
    }
  }

  /** Returns the resource ID for the attribute from the platform activity animation style, or -1 if it isn't set. */
  @JvmStatic
  fun getResourceIdForAttr(
    context: Context,
    attr: Int
  ): Int {
    // The TypedArray must be recycled after reading, which is why the ID is stored before it is
    // returned.
    val typedArray = context.obtainStyledAttributes(android.R.style.Animation_Activity, intArrayOf(attr))
    val resId = typedArray.getResourceId(0, -1)
    typedArray.recycle()
    return resId
  }

  @JvmStatic
  fun isFromSource(
    event: MotionEvent,
    source: Int
  ): Boolean {
    // Every bit in source must be set on the event; sharing just one bit is not enough.
    return (event.source and source) == source
  }

  @JvmStatic
  fun trimTrailingSlash(url: HttpUrl): String = url.toString().removeSuffix("/")

  @JvmStatic
  fun hardenTouches(view: View) {
    // Touches are dropped while another window covers the view; TouchGuard is added as well.
    view.filterTouchesWhenObscured = true
    view.setOnTouchListener(TouchGuard())
  }

  @JvmStatic
  fun addHeader(
    builder: Headers.Builder,
    name: String,
    value: String
  ) {
    // Only the value is trimmed; Headers.Builder.add still checks both name and value.
    builder.add(name, value.trim())
  }

  @JvmStatic
  fun dpToPx(activity: MainActivity, dp: Int): Int = (dp * activity.resources.getDisplayMetrics().density).toInt()

  @JvmStatic
  fun sha256Hex(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

  @JvmStatic
  fun checkHeaderName(name: String) {
    require(name.length > 0) { "name is empty" }
    for (i in 0 until name.length) {
      val c = name[i]
      // Only visible ASCII from '!' to '~' is allowed, so space, tab and all non-ASCII characters
      // fail.
      require(c in '!'..'~') {
        "Unexpected char 0x${c.code.toString(16).padStart(2, '0')} at $i in header name: $name"
      }
    }
  }

  @JvmStatic
  fun checkHeaderValue(
    value: String,
    name: String
  ) {
    for (i in 0 until value.length) {
      val c = value[i]
      // Values may also hold a space or a tab. For sensitive headers the error message leaves the
      // value out, so it does not leak into logs.
      require(c == '\t' || c in ' '..'~') {
        "Unexpected char 0x${c.code.toString(16).padStart(2, '0')} at $i in $name value${if (isSensitiveHeader(name)) "" else ": $value"}"
      }
    }
  }

  @JvmStatic
  fun parseHandshake(session: SSLSession): Handshake {
    // A missing cipher suite throws IllegalStateException, while the NULL suites below throw
    // IOException.
    val cipherSuiteString =
      checkNotNull(session.cipherSuite) {
        "cipherSuite == null"
      }
    if (cipherSuiteString == "TLS_NULL_WITH_NULL_NULL" || cipherSuiteString == "SSL_NULL_WITH_NULL_NULL") {
      throw IOException("cipherSuite == $cipherSuiteString")
    }
    val cipherSuite = CipherSuite.forJavaName(cipherSuiteString)
    val tlsVersionString =
      checkNotNull(session.protocol) {
        "tlsVersion == null"
      }
    if ("NONE" == tlsVersionString) {
      throw IOException("tlsVersion == NONE")
    }
    val tlsVersion =
      TlsVersion.forJavaName(tlsVersionString)
    val peerCertificates =
      try {
        // An unverified peer gives an empty certificate list, not an error.
        session.peerCertificates.toList()
      } catch (ignored: SSLPeerUnverifiedException) {
        emptyList<Certificate>()
      }
    val localCertificates = session.localCertificates?.toList().orEmpty()
    return Handshake.get(tlsVersion, cipherSuite, peerCertificates, localCertificates)
  }

  @JvmStatic
  fun isEndToEndHeader(name: String): Boolean =
    !name.equals("Connection", ignoreCase = true) &&
      !name.equals("Keep-Alive", ignoreCase = true) &&
      !name.equals("Proxy-Authenticate", ignoreCase = true) &&
      !name.equals("Proxy-Authorization", ignoreCase = true) &&
      !name.equals("TE", ignoreCase = true) &&
      !name.equals("Trailers", ignoreCase = true) &&
      !name.equals("Transfer-Encoding", ignoreCase = true) &&
      !name.equals("Upgrade", ignoreCase = true)

  @JvmStatic
  fun createMessageView(
    activity: MainActivity,
    message: String
  ) = TextView(activity).apply {
    text = message
    textSize = 14f
    setPadding(0, dpToPx(activity, 8), 0, dpToPx(activity, 8))
    setTextIsSelectable(true)
  }

  @JvmStatic
  fun String.createRequestBody(contentType: MediaType): RequestBody {
    // Use the charset named by the content type; otherwise fall back to UTF-8 and add it to the content type.
    val charsetName: String? = contentType.parameter("charset")
    var charset: Charset? =
      charsetName?.let {
        try {
          Charset.forName(it)
        } catch (e: IllegalArgumentException) {
          null
        }
      }
    var finalContentType: MediaType? = contentType
    // charset is null when the content type names none or names an unknown charset. Example:
    // "text/plain" becomes "text/plain; charset=utf-8".
    if (charset == null) {
      charset = Charsets.UTF_8
      finalContentType =
        try {
          "$contentType; charset=utf-8".toMediaType()
        } catch (e: IllegalArgumentException) {
          // If the extended type fails to parse, the body is sent with no content type.
          null
        }
    }

    val bytes = toByteArray(charset)
    val byteCount = bytes.size
    return bytes.toRequestBody(finalContentType, 0, byteCount)
  }

  @JvmStatic
  fun formatDuration(ns: Long): String {
    val s =
      when {
        // Values are rounded half away from zero into s, ms or µs. The thresholds sit at 999_500
        // so that a value which would round to 1000 moves up a unit. Example: 999_499 ns gives
        // "999 µs", and 999_500 ns gives "1 ms".
        ns <= -999_500_000 -> "${(ns - 500_000_000) / 1_000_000_000} s "
        ns <= -999_500 -> "${(ns - 500_000) / 1_000_000} ms"
        ns <= 0 -> "${(ns - 500) / 1_000} \u00b5s"
        ns < 999_500 -> "${(ns + 500) / 1_000} \u00b5s"
        ns < 999_500_000 -> "${(ns + 500_000) / 1_000_000} ms"
        else -> "${(ns + 500_000_000) / 1_000_000_000} s "
      }
    // "s " carries a trailing space so it is as wide as the two-letter units, and the result is
    // padded to six characters.
    return String.format("%6s", s)
  }

  /**
   * Converts this holder to its platform [BiometricPrompt.CryptoObject] equivalent.
   *
   * @return The corresponding platform [BiometricPrompt.CryptoObject], or null if the holder has no crypto primitive.
   */
  @JvmStatic
  fun CryptoObject?.toCryptoObject(): BiometricPrompt.CryptoObject? =
    when {
      this == null -> {
        null
      }

      // When several primitives are set, the order of preference is cipher, then signature, then
      // mac. An identity credential is used only on API 30 or later.
      cipher != null -> {
        BiometricPrompt.CryptoObject(cipher!!)
      }

      signature != null -> {
        BiometricPrompt.CryptoObject(signature!!)
      }

      mac != null -> {
        BiometricPrompt.CryptoObject(mac!!)
      }

      Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && identityCredential != null -> {
        BiometricPrompt.CryptoObject(identityCredential!!)
      }

      else -> {
        null
      }
    }

  @JvmStatic
  fun onHelpText(
    context: Context?,
    errorCode: Int
  ): String {
    // A null context gives an empty string, not an exception.
    if (context == null) {
      return ""
    }

    when (errorCode) {
      BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
        return context.getString(2131558440)
      }

      // Temporary and permanent lockout share one message.
      BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT -> {
        return context.getString(2131558442)
      }

      BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED -> {
        return context.getString(2131558444)
      }

      BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS -> {
        return context.getString(2131558443)
      }

      BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT -> {
        return context.getString(2131558441)
      }
    }
    // Unknown codes are logged and fall back to a generic message.
    Log.e("BiometricUtils", "Unknown error code: $errorCode")
    return context.getString(2131558438)
  }

  @JvmStatic
  fun submitAnswers(
    stillPending: DeferredComputation,
    status: TextView,
    kind: String,
    inputs: LinkedHashMap<String, () -> List<String>>,
    submitter: ApprovalSubmitter,
    dialog: AlertDialog,
    decision: String?
  ) {
    // Any result other than true, null included, blocks submission and leaves the dialog open.
    if (stillPending() != true) {
      status.text = "This request is no longer available or its computer is offline."
      return
    }
    val answers = JSONObject()
    if (kind == "question") {
      // For question requests, each collector must return between 1 and 30 selections. The first
      // one that fails stops the loop, and nothing is submitted.
      if (inputs.isEmpty()) {
        status.text = "This request has no answerable questions. Use the original client."
        return
      }
      for ((key, collector) in inputs) {
        val selected = collector()
        if (selected.isEmpty() || selected.size > 30) {
          status.text = "Answer each question using at most 30 choices."
          return
        }
        answers.put(key, JSONArray(selected))
      }
    }
    // Answers are sent only for the "question" kind; other kinds send just the decision with null
    // answers.
    submitter(decision, if (kind == "question") answers else null)
    // The dialog is dismissed only after the submitter returns; if the submitter throws, the
    // dialog stays open.
    dialog.dismiss()
  }

  @JvmStatic
  fun addAgentTree(
    placed: LinkedHashSet<String>,
    items: ArrayList<Any>,
    childrenByParent: LinkedHashMap<String, MutableList<Agent>>,
    agent: Agent,
    depth: Int
  ) {
    // The placed set keeps an agent from appearing twice and breaks parent cycles during
    // recursion.
    if (!placed.add(agent.id)) {
      return
    }
    // Indentation is capped at 6 for display. Recursion stops after depth 32: the agent at depth
    // 32 is added, but its children are left for buildAgentList's second pass.
    items.add(ChatKey(agent, depth.coerceAtMost(6)))
    if (depth >= 32) {
      return
    }
    childrenByParent[agent.id].orEmpty().forEach { child -> addAgentTree(placed, items, childrenByParent, child, depth + 1) }
  }
  }
}
