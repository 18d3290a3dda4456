package app.relay

import android.app.AlertDialog
import app.nortera.MainActivity

/**
 * Kind 0 selects the agent and shows the agent list. Any other kind asks for confirmation before
 * disconnecting.
 */
class AgentDisconnectTask(
    val activity: MainActivity,
    val agent: ComputerInfo,
    val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                activity.model.selectedTarget = agent.id
                activity.setScreen(Screen.AGENTS)
            }
            else -> AlertDialog.Builder(activity)
                .setTitle("Disconnect ${agent.name}?")
                .setMessage("This revokes its connector token. Pair it again from the computer to reconnect.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Disconnect", DeviceDialogListener(activity, agent, 0))
                .create()
                .let { activity.showDialog(it, null) }
        }
    }
}
