/*
 * Validates the new-agent form and sends an agent.create command to the chosen computer with the
 * selected source, workspace, task text and optional model. The result goes to
 * PairingInspectCallback along with the dialog, computer and task input.
 */
package app.relay

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import app.nortera.MainActivity
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class CreateAgentListener(private val dialog: AlertDialog, private val taskInput: EditText, private val computerSpinner: Spinner, private val sourceSpinner: Spinner, private val workspaceSpinner: Spinner, private val modelSpinner: Spinner, private val mainActivity: MainActivity, private val computers: ArrayList<ComputerInfo>, private val sources: Ref.ObjectRef<List<JSONObject>>, private val models: Ref.ObjectRef<List<JSONObject>>) : View.OnClickListener {
    override fun onClick(view: View) {
        val instruction = taskInput.text.toString().trim()
        if (instruction.isBlank()) {
            taskInput.error = "Describe your task"
            return
        }
        // If no computer, source or workspace is selected, the click ends silently with no error
        // shown.
        val computer = computers.getOrNull(computerSpinner.selectedItemPosition) ?: return
        val source = sources.element.getOrNull(sourceSpinner.selectedItemPosition) ?: return
        val cwd = computer.workspaces.getOrNull(workspaceSpinner.selectedItemPosition) ?: return
        // Example: model spinner position 0 gives index -1, so no model key is sent. Position 2
        // picks models[1].
        val command = JSONObject().put("action", "agent.create").put("sourceId", source.getString("id")).put("workspace", cwd).put("text", instruction)
        // The first model entry is the computer's default, so list positions are shifted by one.
        models.element.getOrNull(modelSpinner.selectedItemPosition - 1)?.let { command.put("model", it.getString("id")) }
        // The button is disabled before sending, so further taps cannot issue a second create
        // command.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
        val model = mainActivity.model
        model.sendDeviceCommand(computer.id, command, true, PairingInspectCallback(dialog, mainActivity, computer, taskInput, 1))
    } }
