/*
 * Wires dialog buttons only when the dialog is shown, because an AlertDialog's buttons exist only
 * from that point. Two public constructors place their arguments in one set of untyped fields, in
 * different slots, and tag them with a mode; onShow casts each slot back to match that mode.
 * Setting a listener on the Button itself replaces the builder's handler, so the dialog stays open
 * unless the new listener closes it. Mode 0 serves the transfer dialog and mode 1 serves question
 * and permission dialogs.
 */
package app.relay

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import kotlin.jvm.internal.Ref

@Suppress("DEPRECATION", "UNCHECKED_CAST")
class FormShowListener private constructor(
    val mode: Int,
    val owner: Any,
    val dialog: Any,
    val source: Any,
    val view: View,
    val values: Any,
    val model: Any,
) : DialogInterface.OnShowListener {
    /**
     * Slots are not in argument order: items goes into dialog, selection into model, and the three
     * spinners into source, view and values.
     */
    constructor(
        transfer: TransferDialog,
        items: ArrayList<*>,
        firstSpinner: Spinner,
        selection: Ref.ObjectRef<*>,
        secondSpinner: Spinner,
        thirdSpinner: Spinner,
    ) : this(0, transfer, items, firstSpinner, secondSpinner, thirdSpinner, selection)

    /**
     * Here owner holds the kind string, source holds the computation, and model holds the
     * submitter.
     */
    constructor(
        source: DeferredComputation,
        model: ApprovalSubmitter,
        dialog: AlertDialog,
        view: TextView,
        owner: String,
        values: LinkedHashMap<String, () -> List<String>>,
    ) : this(1, owner, dialog, source, view, values, model)

    override fun onShow(dialogInterface: DialogInterface) {
        when (mode) {
            0 -> {
                val transfer = owner as TransferDialog
                val items = dialog as ArrayList<*>
                val firstSpinner = source as Spinner
                val selection = model as Ref.ObjectRef<*>
                val secondSpinner = view as Spinner
                val thirdSpinner = values as Spinner
                transfer.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(TransferActionListener(transfer, items, firstSpinner, selection, secondSpinner, thirdSpinner, 2))
            }
            else -> {
                val kind = owner as String
                val alertDialog = dialog as AlertDialog
                val computation = source as DeferredComputation
                val label = view as TextView
                val answers = values as LinkedHashMap<String, () -> List<String>>
                val submitter = model as ApprovalSubmitter
                // Only the question and permission kinds get a custom positive handler; any other
                // kind keeps the builder's default button behaviour, and only permission also gets
                // a custom negative handler.
                if (kind == "question" || kind == "permission") alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(TransferActionListener(kind, computation, label, answers, submitter, alertDialog, 0))
                if (kind == "permission") alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(TransferActionListener(computation, submitter, alertDialog, label, kind, answers))
            }
        }
    }
}
