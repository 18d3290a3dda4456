/*
 * Wraps one of two deferred actions on the main activity as a no-argument function picked by kind,
 * and the fields are cast per kind. Kind 0 shows an agent's pending approvals and returns Unit,
 * kind 1 returns whether an approval can still be acted on, and other kinds return null.
 */
package app.relay

import android.app.AlertDialog
import app.nortera.MainActivity
import org.json.JSONObject
import java.security.cert.Certificate
import java.security.cert.X509Certificate

class DeferredComputation private constructor(
    val kind: Int,
    val activity: Any?,
    val subject: Any?,
    val extra: Any?,
) : () -> Any? {
    constructor(activity: MainActivity, subject: String, extra: String) : this(1, activity, subject, extra)
    constructor(subject: Any?, activity: Any?, extra: Any?, kind: Int) : this(kind, activity, subject, extra)

    override fun invoke(): Any? = when (kind) {
        0 -> {
            val mainActivity = activity as MainActivity
            val agent = subject as Agent
            val approval = extra as JSONObject
            // One approval opens directly, while more give a title list whose clicks go to
            // DeviceDialogListener kind 1.
            if (agent.approvals.size == 1) mainActivity.showAgentRequestDialog(approval)
            else AlertDialog.Builder(mainActivity)
                .setTitle("Pending requests · ${agent.title}")
                .setItems(agent.approvals.map { it.optString("title") }.toTypedArray(), DeviceDialogListener(mainActivity, agent, 1))
                .setNegativeButton("Close", null)
                .create()
                .let { mainActivity.showDialog(it, null) }
            Unit
        }
        1 -> {
            val mainActivity = activity as MainActivity
            val agentId = subject as String
            val approvalId = extra as String
            // True only when that agent is selected, the state is LIVE and not sending, and the
            // approval id is still listed; a null state makes the result false.
            mainActivity.model.selectedAgentId == agentId && mainActivity.model.stateStore.value?.status == ConnectionStatus.LIVE && mainActivity.model.stateStore.value?.sending == false && mainActivity.model.findSelectedAgent()?.approvals?.any { it.optString("id") == approvalId } == true
        }
        else -> null
    }
}
