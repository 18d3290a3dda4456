/*
 * Handles results delivered back to the main activity, and kind chooses both how the value is cast
 * and what happens. Kinds 0 and 3 open an agent's detail screen, kind 1 switches screens to match
 * the session state, and kind 2 feeds the conversation list. Kind 4 turns an enrollment response
 * into a device-link dialog. Kinds 5 and above report a request outcome through the model's error
 * message.
 */
package app.relay

import android.app.AlertDialog
import android.widget.ScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import app.nortera.MainActivity
import org.json.JSONObject

/**
 * kind picks the handler and the type of value. Kinds 4 and above expect a Result whose success value
 * is a JSONObject.
 */
class MainCallback(
    val activity: MainActivity,
    val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                // Kinds 0 and 3 run the same steps: select by qualified id, switch to DETAIL, then
                // rebuild.
                val agent = value as Agent
                activity.model.selectAgent(agent.qualifiedId)
                activity.screen = Screen.DETAIL
                activity.rebuildViews()
            }
            1 -> {
                val state = value as AgentSession
                // The screen stays as it is when active and not on LOCK, or when inactive and on
                // LOCK. When active on LOCK, the app moves to AGENTS. When inactive elsewhere, it
                // moves to LOCK.
                if ((state.active || activity.screen == Screen.LOCK) && (!state.active || activity.screen != Screen.LOCK)) {
                    activity.renderState(state)
                } else if (state.active) {
                    // Lock-screen state is cleared before the rebuild, so the AGENTS views are
                    // built with none of it set.
                    activity.pendingToken = null
                    activity.relayUnlocked = false
                    activity.savedKeyBlocked = false
                    activity.restoreMode = false
                    activity.screen = Screen.AGENTS
                    activity.rebuildViews()
                    activity.renderState(state)
                } else {
                    // Locking resets the filter and search and dismisses any open dialog, so none
                    // of them carry over onto the lock screen.
                    activity.screen = Screen.LOCK
                    activity.agentFilter = "all"
                    activity.chatSearch = ""
                    activity.currentDialog?.dismiss()
                    activity.currentDialog = null
                    activity.rebuildViews()
                    activity.renderState(state)
                }
            }
            2 -> {
                val list = value as List<*>
                val recycler = activity.conversationList
                val linearManager = recycler?.layoutManager as? LinearLayoutManager
                // Keep following new items only when the end of the list is already in view.
                var nearEnd = true
                // A missing or non-linear layout manager leaves nearEnd true.
                if (linearManager != null) {
                    val lastChild = linearManager.findViewByPosition(linearManager.findLastVisibleItemPosition())
                    val lastPosition = if (lastChild != null) linearManager.getPosition(lastChild) else -1
                    // Example: with 10 items, a last visible position of 8 or 9 keeps following,
                    // while 7 stops it. With no visible child the position is -1, which stops
                    // following once the list holds two or more items.
                    if (lastPosition < (activity.conversationAdapter?.itemCount ?: 0) - 2) nearEnd = false
                }
                val adapter = activity.conversationAdapter
                @Suppress("UNCHECKED_CAST")
                if (adapter != null) adapter.submitList(list as List<ChatMessage>, ScrollToLastRunnable(nearEnd, list, recycler))
            }
            3 -> {
                val agent = value as Agent
                activity.model.selectAgent(agent.qualifiedId)
                activity.screen = Screen.DETAIL
                activity.rebuildViews()
            }
            4 -> {
                // Kind 4 answers the enrollment request sent from DialogClickHandler kind 0, item
                // 1.
                val result = value as Result<*>
                val response = result.getOrNull()
                val exception = result.exceptionOrNull()
                if (exception == null) {
                    response as JSONObject
                    // Both fields are required: getString and getLong throw if either is missing
                    // or cannot be converted.
                    val token = response.getString("enrollmentToken")
                    val expires = response.getLong("expiresAt")
                    val column = activity.createColumn()
                    column.setPadding(activity.dp(24), activity.dp(12), activity.dp(24), activity.dp(16))
                    column.addView(activity.createTextView(14, "Copy the code, or copy a link that fills it in on your laptop. Connect Tailscale there, open the link, then enter your relay key and verify a passkey.\n\nYou can switch apps or lock this phone after copying. The app still locks immediately; the one-use code remains valid until its original five-minute expiry. Finish linking before then. Requires relay 0.5.2 or newer.", false))
                    val codeView = activity.createTextView(16, token, true)
                    codeView.setTextIsSelectable(true)
                    codeView.setPadding(0, activity.dp(16), 0, activity.dp(12))
                    column.addView(codeView)
                    val status = activity.createTextView(13, "", false)
                    // Both buttons get the same token, expiry and status view, and the status view
                    // is added below them.
                    column.addView(activity.createButton("Copy device-link code", "Copy device-link code", DeviceLinkAction(token, expires, status, activity)))
                    column.addView(activity.createButton("Copy device-link URL", "Copy device-link URL", DeviceLinkAction(activity, token, expires, status)))
                    column.addView(status)
                    val dialog = AlertDialog.Builder(activity).setTitle("Link another device").setView(ScrollView(activity).apply { addView(column) }).setPositiveButton("Done", null).create()
                    activity.showDialog(dialog, null)
                } else {
                    // A failure without a message falls back to a fixed text.
                    activity.model.setErrorMessage(exception.message ?: "Could not authorize another device.")
                }
            }
            5 -> {
                val result = value as Result<*>
                val response = result.getOrNull()
                val exception = result.exceptionOrNull()
                // Success and failure both end as a message; the JSONObject cast rejects a success
                // value of any other type.
                activity.model.setErrorMessage(if (exception == null) { response as JSONObject; "Computer disconnected." } else exception.message ?: "Could not disconnect.")
            }
            else -> {
                // Every kind above 5 is treated as a pairing result.
                val result = value as Result<*>
                val response = result.getOrNull()
                val exception = result.exceptionOrNull()
                activity.model.setErrorMessage(if (exception == null) { response as JSONObject; "Computer paired. Waiting for its connector…" } else exception.message ?: "Pairing failed.")
            }
        }
    }
}
