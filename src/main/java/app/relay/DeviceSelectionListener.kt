/*
 * Rebuilds the source and workspace spinners of a transfer dialog whenever a computer is picked.
 * The chosen computer's sources are filtered, the filtered list is published through the shared
 * ref, and the two spinners are refilled from it and from the computer's workspaces.
 */
package app.relay

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class DeviceSelectionListener(
    private val computers: ArrayList<ComputerInfo>,
    private val selection: Ref.ObjectRef<List<JSONObject>?>,
    private val dialog: TransferDialog,
    private val sourceSpinner: Spinner,
    private val workspaceSpinner: Spinner,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // position indexes this list directly, so the computer spinner must list computers in the
        // same order.
        val computer = computers[position]
        // optBoolean gives false for a missing key, so a source lacking any of the three flags is
        // dropped.
        val destinations = computer.sources.filter { it.optBoolean("connected") && it.optBoolean("canCreate") && it.optBoolean("canTransfer") }
        // The caller reads this list through the ref, so its indexes match sourceSpinner
        // positions.
        selection.element = destinations
        // getString throws if a kept source has no "label".
        dialog.fillSpinner(sourceSpinner, destinations.map { it.getString("label") })
        dialog.fillSpinner(workspaceSpinner, computer.workspaces)
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
