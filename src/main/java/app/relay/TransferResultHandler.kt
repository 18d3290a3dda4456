package app.relay

import android.app.AlertDialog
import kotlin.Result
import org.json.JSONObject

/**
 * Handles results of transfer requests. Kind 0 handles preparation, 1 a review of edited changes,
 * 2 a request whose failure leaves delivery unknown, and any other kind a status check.
 */
internal class TransferResultHandler(
    private val owner: TransferDialog,
    private val kind: Int,
) : (Result<JSONObject>) -> Unit {
    override fun invoke(result: Result<JSONObject>) {
        val dialog = owner
        when (kind) {
            0 -> {
                val error = result.exceptionOrNull()
                if (error == null) {
                    val transfer = result.getOrThrow()
                    // A transfer that is prepared after the dialog was closed gets cancelled by
                    // its id, so it is never left pending.
                    if (dialog.dismissed) { dialog.model.cancelTransfer(transfer.getString("id")); return }
                    dialog.transfer = transfer
                    dialog.state = "review"
                    dialog.showReview(transfer)
                    // false unlocks the buttons and the context input. See setActionsEnabled.
                    dialog.setActionsEnabled(false)
                } else if (!dialog.dismissed) {
                    dialog.feedback.text = error.message ?: "Could not prepare transfer."
                    dialog.setActionsEnabled(false)
                }
            }
            1 -> {
                // Results that arrive after dismissal are dropped without touching views.
                if (dialog.dismissed) return
                val error = result.exceptionOrNull()
                if (error == null) {
                    val preview = result.getOrThrow()
                    dialog.transfer = preview
                    dialog.showReview(preview)
                    dialog.feedback.text = "Changes reviewed. Confirm the displayed text when ready."
                } else dialog.feedback.text = error.message ?: "Could not review changes."
                dialog.setActionsEnabled(false)
            }
            2 -> {
                if (!dialog.dismissed) {
                    val error = result.exceptionOrNull()
                    if (error == null) dialog.handleStatus(result.getOrThrow())
                    else {
                        // Delivery is unknown after this failure, so the dialog offers a status
                        // check instead of a retry and becomes cancelable.
                        dialog.state = "uncertain"
                        dialog.feedback.text = (error.message ?: "Could not commit transfer.") + "\nCheck transfer status before starting another transfer."
                        dialog.dialog.getButton(AlertDialog.BUTTON_POSITIVE).text = "Check status"
                        dialog.setActionsEnabled(false)
                        dialog.dialog.setCancelable(true)
                        dialog.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text = "Close"
                    }
                }
            }
            else -> {
                if (dialog.dismissed) return
                val error = result.exceptionOrNull()
                if (error == null) dialog.handleStatus(result.getOrThrow())
                else {
                    dialog.feedback.text = error.message ?: "Could not check transfer status."
                    dialog.setActionsEnabled(false)
                }
            }
        }
    }
}
