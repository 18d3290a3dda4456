/*
 * Receives one transfer request result and applies it to the dialog, with kind choosing the step.
 * Kind 0 handles a prepared transfer, kind 1 a reviewed edit, kind 2 a commit, and any other kind
 * a status check. Every branch checks panel.dismissed so a closed dialog is left alone. Each
 * failure that reaches the dialog shows the exception message or a fallback in feedback and
 * unlocks the controls.
 */
package app.relay

import android.app.AlertDialog
import kotlin.Result
import org.json.JSONObject

internal class TransferResultHandler(
    private val panel: TransferDialog,
    private val kind: Int,
) : (Result<JSONObject>) -> Unit {
    override fun invoke(result: Result<JSONObject>) {
        when (kind) {
            0 -> {
                val error = result.exceptionOrNull()
                if (error == null) {
                    val transfer = result.getOrThrow()
                    // A transfer prepared after the dialog closed is cancelled by its id instead
                    // of being shown.
                    if (panel.dismissed) { panel.model.cancelTransfer(transfer.getString("id")); return }
                    panel.transfer = transfer
                    // state becomes "review" before the views are rebuilt.
                    panel.state = "review"
                    panel.showReview(transfer)
                    // false unlocks the buttons and the context input. See setBusy.
                    panel.setBusy(false)
                } else if (!panel.dismissed) {
                    panel.feedback.text = error.message ?: "Could not prepare transfer."
                    panel.setBusy(false)
                }
            }
            // A review leaves state at "review" and only swaps the preview.
            1 -> {
                if (panel.dismissed) return
                val error = result.exceptionOrNull()
                if (error == null) {
                    val preview = result.getOrThrow()
                    // The reviewed preview replaces the stored transfer.
                    panel.transfer = preview
                    panel.showReview(preview)
                    // Set after showReview, because showReview replaces the feedback view with its
                    // default text.
                    panel.feedback.text = "Changes reviewed. Confirm the displayed text when ready."
                } else panel.feedback.text = error.message ?: "Could not review changes."
                panel.setBusy(false)
            }
            // A failed commit is not taken as rolled back: state becomes "uncertain" and the
            // positive button turns into a status check.
            2 -> {
                if (!panel.dismissed) {
                    val error = result.exceptionOrNull()
                    if (error == null) panel.handleStatus(result.getOrThrow())
                    else {
                        panel.state = "uncertain"
                        panel.feedback.text = (error.message ?: "Could not commit transfer.") + "\nCheck transfer status before starting another transfer."
                        panel.dialog.getButton(AlertDialog.BUTTON_POSITIVE).text = "Check status"
                        panel.setBusy(false)
                        panel.dialog.setCancelable(true)
                        panel.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text = "Close"
                    }
                }
            }
            else -> {
                if (panel.dismissed) return
                val error = result.exceptionOrNull()
                // Success goes through handleStatus, which either completes and dismisses or stays
                // uncertain.
                if (error == null) panel.handleStatus(result.getOrThrow())
                else {
                    panel.feedback.text = error.message ?: "Could not check transfer status."
                    panel.setBusy(false)
                }
            }
        }
    }
}
