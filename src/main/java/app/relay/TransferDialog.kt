/*
 * Builds and updates the views of an AlertDialog that transfers a chat to another device. The
 * state field moves from "choose" to "review" and then to "completed" or "uncertain", mostly
 * driven by TransferResultHandler, which feeds request results into showReview, handleStatus and
 * setBusy. dialog, content and feedback are lateinit and must be assigned before those methods
 * run. showReview recreates the feedback view each time, so text set on the old one is lost.
 */
package app.relay

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONObject

/**
 * completed is invoked with the destination device ID and agent ID once a commit or status check
 * reports "completed".
 */
class TransferDialog(
    val context: Context,
    val model: RelayController,
    val sourceAgent: Agent,
    val present: DeviceAgentSelector,
    val completed: DeviceAgentSelector,
) {
    /**
     * The latest prepared or reviewed preview; each successful prepare or review replaces it.
     */
    var transfer: JSONObject? = null
    /**
     * "uncertain" can still become "completed" when a later status check succeeds.
     */
    var state = "choose"
    /**
     * Once true, late results are ignored, and a transfer prepared after this point is cancelled
     * instead of shown.
     */
    var dismissed = false
    /**
     * The context as the relay returned it; the user's edits live in contextInput.
     */
    var contextText = ""
    var contextInput: EditText? = null
    /**
     * These lateinit fields throw if read before assignment.
     */
    lateinit var dialog: AlertDialog
    lateinit var content: LinearLayout
    lateinit var feedback: TextView

    /**
     * Clears the content and rebuilds it from the preview. getJSONObject, getString and getInt
     * throw on missing keys, while the opt calls default, so a missing omittedMessages shows 0.
     */
    fun showReview(preview: JSONObject) {
        val source = preview.getJSONObject("from")
        val destination = preview.getJSONObject("destination")
        dialog.setTitle("Review chat transfer")
        content.removeAllViews()
        content.addView(createText(17, "${source.getString("deviceName")} → ${destination.getString("deviceName")}").apply { setTypeface(typeface, Typeface.BOLD) })
        content.addView(createText(12, "Destination ID: ${destination.getString("deviceId")}\n${destination.getString("provider")} · ${destination.getString("workspace")}").apply { setPadding(0, dp(8), 0, dp(12)) })
        content.addView(createText(13, "${preview.getInt("includedMessages")} visible messages exported. Tool logs, system instructions, permissions and files are excluded. A paused chat will be created; work starts only after you send a new instruction there."))
        // The note appears only when provider is exactly "codex".
        if (destination.getString("provider") == "codex") content.addView(createText(13, "The paused copy is visible in Agent Remote. It appears in native Codex history after you send its first instruction on the destination. Use the same Codex profile and project there.").apply { setPadding(0, dp(8), 0, 0) })
        if (preview.optBoolean("limitedHistory")) content.addView(createText(13, "History is limited to the available recent conversation. ${preview.optInt("omittedMessages")} additional visible messages were omitted to fit the limit.").apply { setPadding(0, dp(8), 0, 0) })
        content.addView(createText(13, "${preview.optInt("redactions")} common credential patterns masked. Review and remove any other private information below.").apply { setPadding(0, dp(10), 0, dp(12)) })
        // Each review overwrites this with the relay's text, replacing earlier user edits in the
        // new input.
        contextText = preview.getString("context")
        contextInput = EditText(context).apply {
            // Caps the text at 64,000 characters, keeps it out of saved view state, personalized
            // keyboard learning and autofill, and drops touches while the view is obscured.
            contentDescription = "Transfer context preview"; setText(contextText); textSize = 14f; typeface = Typeface.MONOSPACE; gravity = Gravity.TOP or Gravity.START; minLines = 8; maxLines = 12; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE; imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING; filters = arrayOf(InputFilter.LengthFilter(64_000)); setSaveEnabled(false); setSaveFromParentEnabled(false); setFreezesText(false); importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO; filterTouchesWhenObscured = true
            setPadding(dp(10), dp(10), dp(10), dp(10)); background = GradientDrawable().apply { setColor(Color.rgb(247, 248, 244)); cornerRadius = dp(10).toFloat() }; addTextChangedListener(FilterTextWatcher(1, this@TransferDialog))
        }
        content.addView(contextInput)
        // A fresh feedback view replaces the old one, so callers set their message after this
        // call.
        feedback = createText(12, "Preview expires in five minutes. The source chat remains available.").apply { setPadding(0, dp(10), 0, 0) }
        content.addView(feedback)
        // getButton returns null until the dialog has been shown, so showReview must run after
        // show.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).text = "Transfer paused chat"
    }

    /**
     * Any status other than "completed", including a missing one that optString turns into "",
     * shows the transfer ID, relabels the buttons for a status check, makes the dialog cancelable
     * and unlocks it.
     */
    fun handleStatus(response: JSONObject) {
        if (response.optString("status") == "completed") {
            // state is set before dismiss, so listeners that run during dismissal already see
            // "completed".
            state = "completed"; val destination = response.getString("destinationDeviceId"); val agent = response.getString("agentId"); dialog.dismiss(); completed(destination, agent)
        } else { state = "uncertain"; feedback.text = "Delivery is not confirmed yet. Check the destination for this paused chat before creating another copy.\nTransfer: ${response.getString("id")}"; dialog.getButton(AlertDialog.BUTTON_POSITIVE).text = "Check status"; dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text = "Close"; dialog.setCancelable(true); setBusy(false) }
    }

    /**
     * Replaces the whole adapter, so spinner positions match list indexes, which
     * DeviceSelectionListener relies on.
     */
    fun fillSpinner(spinner: Spinner, values: List<String>) {
        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, values)
        spinner.adapter = adapter
    }
    /**
     * Minimum height is 48dp, and the selection is not saved with the view state.
     */
    fun createSpinner(description: String, values: List<String>): Spinner = Spinner(context).apply { contentDescription = description; minimumHeight = dp(48); setSaveEnabled(false); fillSpinner(this, values) }
    // Passing true locks the buttons and the context input while a request runs; false unlocks them.
    fun setBusy(busy: Boolean) { dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = !busy; dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = !busy; contextInput?.isEnabled = !busy }
    /**
     * size is in sp, and lines get an extra 3dp of spacing.
     */
    fun createText(size: Int, value: String) = TextView(context).apply { text = value; textSize = size.toFloat(); setTextColor(Color.rgb(45, 52, 46)); setLineSpacing(dp(3).toFloat(), 1f); setSaveEnabled(false) }
    /**
     * Truncates toward zero: at density 2.625, dp(10) is 26.25, which becomes 26.
     */
    fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()
}
