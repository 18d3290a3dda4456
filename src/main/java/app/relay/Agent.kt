/*
 * Models one agent on a device, with what it allows, its pending approvals and its timestamps, and
 * derives display strings from those fields.
 */
package app.relay

import org.json.JSONObject

data class Agent(
    val id: String,
    val deviceId: String,
    val title: String,
    val provider: String,
    val directory: String,
    val status: String,
    val preview: String,
    val canMessage: Boolean,
    val canPrompt: Boolean,
    val canStop: Boolean,
    val approvals: List<JSONObject>,
    val handoff: JSONObject?,
    val sourceId: String,
    val parentId: String,
    val updatedAt: Long
) {
    /**
     * Joins the device and agent ids, so device "d1" and id "a7" give "d1/a7".
     */
    val qualifiedId: String get() = "$deviceId/$id"
    fun statusLabel(): String = when (status) {
        "working" -> "Working"
        "waiting" -> "Needs input"
        "error" -> "Error"
        "offline" -> "Offline"
        "idle" -> "Ready"
        else -> "Not attached"
    }
}
