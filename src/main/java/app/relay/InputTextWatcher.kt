/*
 * Handles edits of two inputs. In mode 0 it updates the chat search and redraws the whole state;
 * otherwise it tracks a draft for each agent and refreshes only the composer.
 */
package app.relay

import android.text.Editable
import android.text.TextWatcher
import app.nortera.MainActivity

class InputTextWatcher(
    private val activity: MainActivity,
    private val mode: Int,
) : TextWatcher {
    override fun beforeTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        // Mode 0 filters the chat list; any other mode keeps the draft request for the selected agent.
        if (mode == 0) {
            activity.chatSearch = sequence.toString()
            activity.model.stateStore.value?.let(activity::renderState)
        } else {
            // With no agent selected, typing is not recorded.
            val selected = activity.model.selectedAgentId ?: return
            // Clearing the field removes the entry, so the map holds only non-empty drafts.
            if (!sequence.isNullOrEmpty()) activity.model.pendingRequests[selected] = sequence.toString()
            else activity.model.pendingRequests.remove(selected)
            activity.model.stateStore.value?.let(activity::updateComposer)
        }
    }

    override fun afterTextChanged(editable: Editable?) = Unit
}
