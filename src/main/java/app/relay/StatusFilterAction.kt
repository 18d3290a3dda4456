/*
 * Applies an agent filter string to the main activity, clears the selected target and re-renders
 * from the current state if there is one; kinds other than 0 do nothing.
 */
package app.relay

import app.nortera.MainActivity

class StatusFilterAction(
    val kind: Int,
    val target: Any,
    val argument: Any?,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                val activity = target as MainActivity
                activity.agentFilter = argument as String
                activity.model.selectedTarget = null
                val state = activity.model.stateStore.value
                if (state != null) activity.renderState(state)
            }
        }
    }
}
