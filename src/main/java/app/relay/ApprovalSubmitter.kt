/*
 * Sends the user's response to an approval request of the selected agent as a device command. If
 * answers are present they go out as agent.answer; otherwise a decision goes out as
 * agent.approval.
 */
package app.relay

import app.nortera.MainActivity
import org.json.JSONObject

class ApprovalSubmitter(private val activity: MainActivity, private val approvalId: String?) : (String?, JSONObject?) -> Unit {
    override fun invoke(decision: String?, answers: JSONObject?) {
        if (answers != null) {
            val model = activity.model
            // approvalId must be non-null on either path or this throws. With no selected agent,
            // the call returns without sending anything.
            val id = approvalId!!
            val agent = model.findSelectedAgent() ?: return
            model.sendDeviceCommand(agent.deviceId, JSONObject().put("action", "agent.answer").put("agentId", agent.id)
                .put("approvalId", id).put("answers", answers), true, CommandResultHandler(1, model))
        } else if (decision != null) {
            val model = activity.model
            val id = approvalId!!
            val agent = model.findSelectedAgent() ?: return
            model.sendDeviceCommand(agent.deviceId, JSONObject().put("action", "agent.approval").put("agentId", agent.id)
                .put("approvalId", id).put("decision", decision), true, CommandResultHandler(2, model))
        }
    } }
