/*
 * Handles the reply to a sent prompt. It casts its stored model and agent; on success it drops
 * that agent's pending request, requests fresh messages and shows "Instruction sent.", otherwise
 * the error text or a fallback message.
 */
package app.relay

import org.json.JSONObject

class PromptResultCallback(val kind: Int, val model: Any?, val agent: Any?) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        // Kind 0 expects a RelayController, an Agent and a Result.
        val controller = model as RelayController
        val agent = agent as Agent
        val result = value as Result<JSONObject>
        val error = result.exceptionOrNull()
        val message = if (error == null) {
            result.getOrThrow()
            controller.pendingRequests.remove(agent.qualifiedId)
            controller.requestAgentMessages()
            "Instruction sent."
        } else {
            error.message ?: "Instruction was not confirmed. Check the agent before trying again."
        }
        controller.setErrorMessage(message)
        return Unit
    }
}
