/*
 * Acts as one click listener whose kind picks the action: set a chat filter, open a chat, run a
 * callback or toggle a device selection. Each action then re-renders from the current state if one
 * exists.
 */
package app.relay

import android.view.View
import app.nortera.MainActivity

class ClickAction(
    private val kind: Int,
    private val target: Any,
    private val payload: Any,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val dialog = target as ChatSearchDialog
                // A null state skips the redraw, but the filter still applies on the next render.
                dialog.filter = payload as String; dialog.model.stateStore.value?.let(dialog::showChats)
            }
            1 -> {
                val dialog = target as ChatSearchDialog
                dialog.dialog.dismiss(); dialog.open((payload as ChatKey).agent)
            }
            2 -> {
                val activity = target as MainActivity
                // Records session activity before running the callback.
                activity.model.touchSession(); (payload as Function0<*>).invoke()
            }
            else -> {
                val activity = target as MainActivity
                val item = payload as DeviceHeaderItem
                // Clicking the selected device again clears the selection.
                activity.model.selectedTarget =
                    if (activity.model.selectedTarget == item.computer.id) null else item.computer.id
                activity.model.stateStore.value?.let(activity::renderState)
            }
        }
    }
}
