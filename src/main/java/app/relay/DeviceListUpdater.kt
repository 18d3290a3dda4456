package app.relay

import android.widget.Spinner
import app.nortera.MainActivity
import org.json.JSONObject
import kotlin.jvm.internal.Ref

class DeviceListUpdater(
    private val computers: ArrayList<ComputerInfo>,
    private val computerSpinner: Spinner,
    private val sources: Ref.ObjectRef<ArrayList<JSONObject>>,
    private val activity: MainActivity,
    private val sourceSpinner: Spinner,
    private val workspaceSpinner: Spinner,
) : () -> Unit {
    override fun invoke() {
        // Indexes computers by the computer spinner's position, so both must list the same entries in
        // the same order.
        val computer = computers[computerSpinner.selectedItemPosition]
        val options = computer.sources.filter { it.optBoolean("connected") && it.optBoolean("canCreate") }
        // Kept in the filtered order so positions in sourceSpinner map back to these entries.
        sources.element = ArrayList(options)
        activity.bindSpinner(sourceSpinner, options.map { it.getString("label") })
        activity.bindSpinner(workspaceSpinner, computer.workspaces)
    }
}
