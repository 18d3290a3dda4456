/*
 * Receives request results for dialogs with a text field, in two modes chosen by the constructor.
 * Mode 0 follows a pairing-code inspect: on success it replaces the code dialog with a
 * confirmation showing the device details, whose Attach button runs PairingApproveListener. Other
 * modes expect a ComputerInfo in code and, on success, select the returned agent and open its
 * detail screen. Both modes re-enable the positive button first and show failures as an error on
 * the input field.
 */
package app.relay

import android.app.AlertDialog
import android.widget.EditText
import app.nortera.MainActivity
import org.json.JSONObject

class PairingInspectCallback(
    private val dialog: AlertDialog,
    private val activity: MainActivity,
    private val code: Any?,
    private val inputField: EditText,
    private val mode: Int
) : (Result<Any?>) -> Unit {

    override fun invoke(result: Result<Any?>) {
        val value: Any? = result.getOrNull()
        if (mode == 0) {
            val code = code as String
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
            val error = result.exceptionOrNull()
            if (error == null) {
                val device = value as JSONObject
                dialog.dismiss()
                val confirm = AlertDialog.Builder(activity).setTitle("Attach ${device.getString("name")}?")
                    .setMessage("Name: ${device.getString("name")}\nID: ${device.getString("id")}\n${device.optString("platform")}\n\nMatch these details with your computer.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Attach", PairingApproveListener(activity, code, device)).create()
                activity.showDialog(confirm, null)
            } else {
                inputField.error =
                    error.message ?: "Check the pairing code."
            }
        } else {
            val computer = code as ComputerInfo
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
            val error = result.exceptionOrNull()
            if (error == null) {
                val response = value as JSONObject
                dialog.dismiss()
                val controller = activity.model
                // Agent keys join the computer id and the agent id: computer "c1" with agentId
                // "a7" selects "c1/a7".
                controller.selectAgent("${computer.id}/${response.getString("agentId")}")
                activity.screen = Screen.DETAIL
                activity.rebuildViews()
            } else {
                inputField.error = error.message
                    ?: "Task was not confirmed. Check your agents before retrying."
            }
        }
    }
}
