/*
 * Wires the create-agent dialog's confirm button once the dialog appears. The dialog, task input,
 * four spinners, activity, computer list and the shared source and model holders are all handed on
 * to CreateAgentListener, which does the work on each tap.
 */
package app.relay

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.Spinner
import app.nortera.MainActivity
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class DialogShowListener(
    private val dialog: AlertDialog,
    private val taskInput: EditText,
    private val computerSpinner: Spinner,
    private val sourceSpinner: Spinner,
    private val workspaceSpinner: Spinner,
    private val modelSpinner: Spinner,
    private val activity: MainActivity,
    private val computers: ArrayList<ComputerInfo>,
    private val sources: Ref.ObjectRef<List<JSONObject>>,
    private val models: Ref.ObjectRef<List<JSONObject>>
) : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface) {
        // AlertDialog creates its buttons only when shown, so the button is fetched here;
        // replacing its click listener stops the default dismiss-on-click, leaving
        // CreateAgentListener to decide when the dialog closes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(CreateAgentListener(dialog,
            taskInput, computerSpinner, sourceSpinner, workspaceSpinner, modelSpinner, activity, computers,
            sources, models))
    }
}
