package app.relay

import android.widget.Spinner
import app.nortera.MainActivity
import org.json.JSONObject
import kotlin.jvm.internal.Ref

class DeviceListUpdater(
    private val devices: ArrayList<ComputerInfo>,
    private val agentSpinner: Spinner,
    private val selectedDevices: Ref.ObjectRef<ArrayList<JSONObject>>,
    private val activity: MainActivity,
    private val deviceSpinner: Spinner,
    private val optionsSpinner: Spinner,
) : () -> Unit {
    override fun invoke() {
        // Indexes devices by the agent spinner's position, so both must list the same entries in
        // the same order.
        val computer = devices[agentSpinner.selectedItemPosition]
        val options = computer.sources.filter { it.optBoolean("connected") && it.optBoolean("canCreate") }
        // Kept in the filtered order so positions in deviceSpinner map back to these entries.
        selectedDevices.element = ArrayList(options)
        activity.bindSpinner(deviceSpinner, options.map { it.getString("label") })
        activity.bindSpinner(optionsSpinner, computer.workspaces)
    }
}
