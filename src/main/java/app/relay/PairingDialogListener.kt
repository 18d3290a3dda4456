package app.relay

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import app.nortera.MainActivity

/** Once the pairing dialog shows, its positive button inspects the code instead of closing. */
class PairingDialogListener(
    private val dialog: AlertDialog,
    private val codeField: EditText,
    private val activity: MainActivity,
) : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ItemClickListener(codeField, dialog, activity, 0))
    }
}
