/*
 * Builds a chat search dialog in code: a text field, a row of three filter buttons and a list, all
 * tied to this object's query and filter fields. Text changes and button clicks reach this object
 * through helper listeners that are given a reference to it. showChats rebuilds the list from a
 * session's snapshot and status using the current filter and query. The state observer is
 * registered with the activity as lifecycle owner, and ActionThunk case 1 removes the same
 * listener object.
 */
package app.relay

import android.app.AlertDialog
import android.text.InputFilter
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.nortera.MainActivity
import app.nortera.relay.RelayUtil

@Suppress("DEPRECATION")
class ChatSearchDialog(
    val activity: MainActivity,
    val model: RelayController,
    val open: MainCallback,
    val newChat: MenuActions,
) {
    var query = ""
    /**
     * Starts as all, which matches the first filter button.
     */
    var filter = "all"
    val adapter = ItemAdapter(this)
    val listener = StateObserver(this)
    val dialog: AlertDialog

    init {
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(toPx(16), toPx(8), toPx(16), 0)
        }
        body.addView(
            EditText(activity).apply {
                hint = "Search chats, projects, computers"
                contentDescription = "Search chats"
                isSingleLine = true
                setSaveEnabled(false)
                filters = arrayOf(InputFilter.LengthFilter(200))
                addTextChangedListener(FilterTextWatcher(0, this@ChatSearchDialog))
            },
        )
        body.addView(
            LinearLayout(activity).apply {
                // Each pair maps the filter key given to the click action onto a button label;
                // zero width with weight 1 splits the row evenly between the buttons.
                listOf("all" to "All chats", "working" to "Working", "waiting" to "Needs input").forEach { (value, label) ->
                    addView(
                        Button(activity).apply {
                            text = label
                            isAllCaps = false
                            textSize = 12f
                            filterTouchesWhenObscured = true
                            setOnClickListener(ClickAction(0, this@ChatSearchDialog, value))
                        },
                        LinearLayout.LayoutParams(0, toPx(52), 1f),
                    )
                }
            },
        )
        body.addView(
            RecyclerView(activity).apply {
                layoutManager = LinearLayoutManager(activity)
                // Qualified so the dialog's adapter field is used rather than the RecyclerView's
                // own adapter property.
                adapter = this@ChatSearchDialog.adapter
                contentDescription = "Chat menu"
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toPx(360)),
        )
        dialog = AlertDialog.Builder(activity).setTitle("Chats · all computers").setView(body)
            .setNegativeButton("Close", null).setPositiveButton("New chat", DialogClickHandler(3, this)).create()
        // Registered last, after the dialog exists, so the observer never sees a partly built
        // dialog.
        model.stateStore.observe(activity, listener)
    }

    /**
     * Calling this again after query or filter change refreshes the list with the new values.
     */
    fun showChats(state: AgentSession) {
        adapter.submitList(
            RelayUtil.buildAgentList(state.snapshot, filter, null, state.status, query),
            null,
        )
    }
    /**
     * Converts dp to pixels by screen density and truncates the result; for example, 16 at density
     * 2.75 gives 44.
     */
    fun toPx(value: Int) = (value * activity.resources.displayMetrics.density).toInt()
}
