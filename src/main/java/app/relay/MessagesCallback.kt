package app.relay

import app.nortera.relay.RelayUtil
import org.json.JSONObject

/** Receives an agent.messages reply; a reply for an earlier selection or lock is dropped. */
class MessagesCallback(
    private val sequence: Long,
    private val controller: RelayController,
) : (Result<Any?>) -> Unit {
    override fun invoke(result: Result<Any?>) {
        if (sequence != controller.messageSeq) return
        controller.messagesInFlight = false
        result.mapCatching { reply ->
            RelayUtil.readJsonObjects((reply as JSONObject).optJSONArray("messages"), 2_000).map {
                ChatMessage(it.getString("id"), it.optString("role"), it.optString("title"), it.optString("text"))
            }
        }.onSuccess { controller.agentsStore.value = it }
            .onFailure { controller.setErrorMessage(it.message ?: "Could not load messages.") }
    }
}
