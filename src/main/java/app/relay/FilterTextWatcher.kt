/*
 * Reacts to text edits by mode. Mode 0 stores the search query and redraws the chat list, mode 1
 * relabels a transfer dialog's confirm button, and any other mode does nothing.
 */
package app.relay

import android.app.AlertDialog
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View

class FilterTextWatcher(
    private val mode: Int,
    private val target: Any,
) : TextWatcher {
    override fun beforeTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        when (mode) {
            0 -> {
                val dialog = target as ChatSearchDialog
                dialog.query = sequence.toString()
                dialog.model.stateStore.value?.let(dialog::showChats)
            }
            1 -> {
                val dialog = target as TransferDialog
                // The confirm button only transfers once the typed text matches the expected text.
                if (dialog.state == "review") {
                    dialog.dialog.getButton(AlertDialog.BUTTON_POSITIVE).text =
                        if (sequence.toString() == dialog.contextText) "Transfer paused chat" else "Review changes"
                }
            }
        }
    }

    override fun afterTextChanged(editable: Editable?) = Unit
}
