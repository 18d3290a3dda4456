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
    private val codeField: EditText,
    private val agentSpinner: Spinner,
    private val deviceSpinner: Spinner,
    private val optionsSpinner: Spinner,
    private val spinner: Spinner,
    private val activity: MainActivity,
    private val devices: ArrayList<ComputerInfo>,
    private val selectedDevices: Ref.ObjectRef<List<JSONObject>>,
    private val selectedCache: Ref.ObjectRef<List<JSONObject>>
) : DialogInterface.OnShowListener {
    /**
     * getButton returns null before the dialog is shown. Replacing the positive button's listener
     * here stops the default dismiss, so CreateAgentListener decides when it closes.
     */
    override fun onShow(di: DialogInterface) {
        val alertDialog = dialog
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(CreateAgentListener(alertDialog,
            codeField, agentSpinner, deviceSpinner, optionsSpinner, spinner, activity, devices,
            selectedDevices, selectedCache))
    }
}
