/*
 * Handles item taps for several dialogs. It can delete a computer on the server, open one of an
 * agent's approvals, copy a Codex resume command, pick the target computer, or reopen a chat
 * message as a draft.
 */
package app.relay

import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import app.nortera.MainActivity
import java.net.URLEncoder

/**
 * The operation chooses the behaviour and also fixes the runtime type of payload, which each
 * branch casts.
 */
class DeviceDialogListener(
    private val activity: MainActivity,
    private val payload: Any?,
    private val operation: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (operation) {
            0 -> {
                val computer = payload as ComputerInfo
                val model = activity.model
                val id = computer.id
                // The id is URL-encoded for the path, and the form-style + is turned into %20, so
                // My PC becomes My%20PC. A literal + was already encoded as %2B.
                model.client.sendRequest("/api/devices/" + URLEncoder.encode(id, "UTF-8").replace("+", "%20"), null, null, false, MainCallback(activity, 5), "DELETE")
            }
            1 -> {
                val agent = payload as Agent
                // which is the tapped item's index into agent.approvals.
                activity.showAgentRequestDialog(agent.approvals[which])
            }
            2 -> {
                val sessionId = payload as String
                try {
                    activity.getSystemService(ClipboardManager::class.java)
                        .setPrimaryClip(ClipData.newPlainText("Codex resume command", "codex resume $sessionId"))
                    activity.model.setErrorMessage("Codex resume command copied. Run it on the destination laptop.")
                } catch (e: Exception) {
                    activity.model.setErrorMessage("Could not copy the command. Use the native session ID shown in the dialog.")
                }
            }
            3 -> {
                @Suppress("UNCHECKED_CAST")
                val computers = payload as List<ComputerInfo>
                val model = activity.model
                // Item 0 clears the target. Later items are shifted by one, so which 2 selects
                // computers[1].
                model.selectedTarget = if (which == 0) null else computers.getOrNull(which - 1)?.id
                val currentState = model.stateStore.value
                // Re-renders with the latest state so the new target applies at once. This is
                // skipped when no state has loaded.
                if (currentState != null) {
                    activity.renderState(currentState)
                }
                dialog.dismiss()
            }
            else -> {
                MainActivity.editAsDraft(activity, payload as ChatMessage)
                return
            }
        }
    }
}
