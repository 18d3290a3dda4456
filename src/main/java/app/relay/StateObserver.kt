/*
 * Forwards each observed value, cast to AgentSession, to the dialog's chat list.
 */
package app.relay

import androidx.lifecycle.Observer

class StateObserver(
    private val owner: ChatSearchDialog,
) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        owner.showChats(value as AgentSession)
    }
}
