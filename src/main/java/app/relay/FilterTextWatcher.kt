package app.relay

import android.app.AlertDialog
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.widget.SearchView

class FilterTextWatcher(
    private val mode: Int,
    private val target: Any,
) : TextWatcher {
    override fun beforeTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        when (mode) {
            0 -> {
                val dialog = target as ChatSearchDialog
                // Re-filters from the current state; before the first state arrives nothing
                // renders.
                dialog.filter = sequence.toString()
                dialog.model.stateStore.value?.let(dialog::showChats)
            }
            1 -> {
                val dialog = target as TransferDialog
                // The confirm button only transfers once the typed text matches the expected text.
                if (dialog.state == "review") {
                    // The match is exact and case-sensitive; outside review the label is left
                    // unchanged.
                    dialog.dialog.getButton(AlertDialog.BUTTON_POSITIVE).text =
                        if (sequence.toString() == dialog.contextText) "Transfer paused chat" else "Review changes"
                }
            }
            else -> {
                // SearchView's own query watcher: refreshes its buttons for the new text.
                val view = target as SearchView
                view.V = view.p.text
                val empty = TextUtils.isEmpty(view.V)
                view.u(!empty)
                var visibility = View.GONE
                if (view.U && !view.N && empty) {
                    view.u.visibility = View.GONE
                    visibility = View.VISIBLE
                }
                view.w.visibility = visibility
                view.q()
                view.t()
                // Throws NullPointerException if the sequence is null.
                sequence!!.toString()
            }
        }
    }

    override fun afterTextChanged(editable: Editable?) = Unit
}
