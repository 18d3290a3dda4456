/*
 * Implements a two-argument callback whose argument types depend on mode. It takes either a dialog
 * plus a dismiss action for showDialog, or a device id and agent id that switch the UI to that
 * agent's chat.
 */
package app.relay

import android.app.AlertDialog
import app.nortera.MainActivity

/**
 * Mode 0 shows a dialog with a dismiss callback; any other mode opens the chat of a transferred agent.
 */
class DeviceAgentSelector(private val activity: MainActivity, private val mode: Int) : (Any, Any) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(first: Any, second: Any) {
        when (mode) {
            0 -> {
                activity.showDialog(first as AlertDialog, second as () -> Unit)
            }
            else -> {
                val deviceId = first as String
                val agentId = second as String
                val model = activity.model
                model.selectedTarget = deviceId
                // The agent key is deviceId/agentId, so pc1 and a7 give pc1/a7. The screen is set
                // before rebuildViews so the rebuild shows the detail view.
                model.selectAgent("$deviceId/$agentId")
                activity.screen = Screen.DETAIL
                activity.rebuildViews()
                model.setErrorMessage("Chat transferred. Send a new instruction here when you're ready to continue.")
            }
        }
    } }
