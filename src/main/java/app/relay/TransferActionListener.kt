/*
 * One click listener serves two dialogs and reuses its untyped fields differently per mode. For an
 * approval request, it passes the form, status view, kind and value suppliers to
 * RelayUtil.submitAnswers with an approve, null or deny decision. For a transfer, it runs a
 * step-by-step flow keyed on the panel's state string. In that flow, choose prepares a transfer,
 * review either resubmits edited context or commits, and uncertain re-queries the transfer. Each
 * transfer request is answered by a TransferResultHandler with a step number, and setBusy(true) is
 * called before it.
 */
package app.relay

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import app.nortera.relay.RelayUtil
import java.io.Serializable
import java.net.URLEncoder
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Modes 0 and 1 submit a request dialog (approve or deny); any other mode drives the transfer dialog.
 */
class TransferActionListener(
    private val owner: Any,
    private val items: Any,
    private val anchor: View,
    private val selection: Serializable,
    private val handler: Any,
    private val host: KeyEvent.Callback,
    private val mode: Int,
) : View.OnClickListener {

    /**
     * Builds the deny listener. The arguments are reordered so kind lands in owner, form in items,
     * status in anchor, values in selection, submitter in handler and dialog in host, matching the
     * casts in mode 1.
     */
    constructor(
        form: DeferredComputation,
        submitter: ApprovalSubmitter,
        dialog: AlertDialog,
        status: TextView,
        kind: String,
        values: LinkedHashMap<String, () -> List<String>>,
    ) : this(kind, form, status, values, submitter, dialog, 1)

    @Suppress("UNCHECKED_CAST")
    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                val kind = owner as String
                // Only the permission kind gets an automatic approve decision. Other kinds submit
                // with a null decision.
                RelayUtil.submitAnswers(items as DeferredComputation, anchor as TextView, kind, selection as LinkedHashMap<String, () -> List<String>>, handler as ApprovalSubmitter, host as AlertDialog, if (kind == "permission") "approve" else null)
            }
            1 -> {
                RelayUtil.submitAnswers(items as DeferredComputation, anchor as TextView, owner as String, selection as LinkedHashMap<String, () -> List<String>>, handler as ApprovalSubmitter, host as AlertDialog, "deny")
            }
            else -> {
                // In this mode, owner is the TransferDialog and the other fields are the computer
                // list, the three spinners and the shared source list.
                val panel = owner as TransferDialog
                val computers = items as ArrayList<ComputerInfo>
                val computerSpinner = anchor as Spinner
                val sources = selection as Ref.ObjectRef<List<JSONObject>>
                val sourceSpinner = handler as Spinner
                val workspaceSpinner = host as Spinner
                val dialogState = panel.state
                val agent = panel.sourceAgent
                val model = panel.model

                // If no computer, source or workspace is selected, this returns before the panel
                // is marked busy.
                if (dialogState == "choose") {
                    val targetComputer = computers.getOrNull(computerSpinner.selectedItemPosition) ?: return
                    val source = sources.element.getOrNull(sourceSpinner.selectedItemPosition) ?: return
                    val targetWorkspace = targetComputer.workspaces.getOrNull(workspaceSpinner.selectedItemPosition) ?: return
                    panel.setBusy(true)
                    val payload = JSONObject()
                        .put("fromDeviceId", agent.deviceId)
                        .put("agentId", agent.id)
                        .put("toDeviceId", targetComputer.id)
                        .put("sourceId", source.getString("id"))
                        .put("workspace", targetWorkspace)
                    model.touchSession()
                    model.client.sendRequest("/api/transfers/prepare", payload, null, false, TransferResultHandler(panel, 0))
                    return
                }

                if (panel.state == "review") {
                    val transfer = panel.transfer ?: return
                    val id = transfer.getString("id")
                    val context = panel.contextInput?.text?.toString().orEmpty()
                    if (context.isBlank()) {
                        panel.contextInput?.error = "Keep some conversation context"
                        return
                    }
                    panel.setBusy(true)
                    // Edited context goes back for another review. Unchanged context is committed
                    // with the reviewHash of the stored transfer.
                    if (context != panel.contextText) {
                        model.touchSession()
                        model.client.sendRequest("/api/transfers/" + URLEncoder.encode(id, "UTF-8").replace("+", "%20") + "/review", JSONObject().put("context", context), null, false, TransferResultHandler(panel, 1))
                    } else {
                        // During the commit, the dialog cannot be cancelled and its negative
                        // button is disabled, so the user cannot close it either way.
                        panel.state = "committing"
                        panel.dialog.setCancelable(false)
                        panel.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
                        panel.feedback.text = "Checking the source and delivering a paused copy…"
                        val reviewHash = transfer.getString("reviewHash")
                        model.touchSession()
                        model.client.sendRequest("/api/transfers/" + URLEncoder.encode(id, "UTF-8").replace("+", "%20") + "/commit", JSONObject().put("reviewHash", reviewHash), null, true, TransferResultHandler(panel, 2))
                    }
                    return
                }

                if (panel.state == "uncertain") {
                    // With no stored transfer nothing is sent. Otherwise the transfer is requested
                    // by its encoded id without a body.
                    val id = panel.transfer?.optString("id") ?: return
                    panel.setBusy(true)
                    model.client.sendRequest("/api/transfers/" + URLEncoder.encode(id, "UTF-8").replace("+", "%20"), null, null, false, TransferResultHandler(panel, 3))
                }
            }
        }
    }
}
