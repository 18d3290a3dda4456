/*
 * Runs the Open and Disconnect buttons for one computer row.
 */
package app.relay

import android.app.AlertDialog
import app.nortera.MainActivity

/**
 * Kind 0 selects the computer and shows its agent list. Any other kind asks for confirmation before
 * disconnecting.
 */
class ComputerAction(
    val activity: MainActivity,
    val computer: ComputerInfo,
    val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                // The target is set before the screen changes, because the rebuild immediately
                // renders the agent list filtered by the selected computer.
                activity.model.selectedTarget = computer.id
                activity.setScreen(Screen.AGENTS)
            }
            else -> AlertDialog.Builder(activity)
                .setTitle("Disconnect ${computer.name}?")
                .setMessage("This revokes its connector token. Pair it again from the computer to reconnect.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Disconnect", DeviceDialogListener(activity, computer, 0))
                .create()
                .let { activity.showDialog(it, null) }
        }
    }
}
