/*
 * Handles three kinds of taps, picked by mode, using three untyped slots (payload, extra,
 * activity) whose meaning depends on the mode. Mode 0 submits a pairing code (EditText,
 * AlertDialog, MainActivity). Mode 1 opens an agent from the device list (DeviceListAdapter,
 * Agent, MainActivity). Any other mode toggles a tool message in the chat (ChatMessage,
 * ChatAdapter, ChatViewHolder). A mismatched slot throws ClassCastException at click time.
 */
package app.relay

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import app.nortera.MainActivity
import org.json.JSONObject

class ItemClickListener(
    private val payload: Any?,
    private val extra: Any?,
    private val activity: Any?,
    private val mode: Int
) : View.OnClickListener {

    /**
     * Note the order: the adapter goes in payload and the agent in extra, which mode 1 casts back.
     */
    constructor(activity: MainActivity, adapter: DeviceListAdapter, agent: Agent) :
        this(adapter, agent, activity, 1)

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                val input = payload as EditText
                val dialog = extra as AlertDialog
                val activity = activity as MainActivity
                val code = input.text.toString().trim()
                // Disabled while the inspect request runs; PairingInspectCallback re-enables it
                // when the result arrives.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                val model = activity.model
                val done = PairingInspectCallback(dialog, activity, code, input, 0)
                model.client.sendRequest("/api/pairing/inspect", JSONObject().put("code", code), done = done)
            }
            1 -> {
                val activity = activity as MainActivity
                (payload as DeviceListAdapter).let { adapter ->
                    val agent = extra as Agent
                    activity.model.touchSession()
                    adapter.open(agent)
                }
            }
            else -> {
                val holder = activity as ChatViewHolder
                val message = payload as ChatMessage
                val adapter = extra as ChatAdapter
                val expanded = adapter.expandedIds
                if (message.role == "tool") {
                    // Toggle the expanded state of a tool message and redraw its row
                    if (!expanded.add(message.id)) expanded.remove(message.id)
                    val adapterPosition = holder.bindingAdapterPosition
                    adapter.notifyItemChanged(adapterPosition)
                }
            }
        }
    }
}
