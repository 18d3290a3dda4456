package app.relay

import app.nortera.MainActivity
import java.io.IOException
import kotlin.jvm.internal.Ref

/**
 * kind selects the action and fixes the types of target and argument. A mismatch throws
 * ClassCastException when the action is invoked.
 */
class BackgroundAction(
    val kind: Int,
    val target: Any,
    val argument: Any?,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                val activity = target as MainActivity
                activity.agentFilter = argument as String
                activity.viewModel.selectedTarget = null
                val state = activity.viewModel.stateStore.d() as AgentSession?
                if (state != null) activity.renderState(state)
            }
        }
    }
}
