/*
 * Routes dialog button and item clicks to actions on the main activity, or to a chat search
 * dialog, picked by kind. The target is cast per kind, so it must be a MainActivity for kinds 0 to
 * 2 and a ChatSearchDialog for any other kind.
 */
package app.relay

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import app.nortera.MainActivity
import org.json.JSONObject

class DialogClickHandler(
    val kind: Int,
    val target: Any,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            0 -> {
                val activity = target as MainActivity
                // which is the clicked item index. Index 0 and indexes above 4 do nothing.
                when (which) {
                    1 -> {
                        val model = activity.model
                        val callback = MainCallback(activity, 4)
                        // Asks the relay for an enrollment token; MainCallback kind 4 then shows
                        // the device-link dialog or the error.
                        model.client.sendRequest("/api/native/auth/enrollment", JSONObject(), null, false, callback)
                    }
                    2 -> activity.lockApp(false)
                    3 -> activity.lockApp(true)
                    4 -> activity.showTailscaleDialog()
                }
            }
            1 -> {
                val activity = target as MainActivity
                try {
                    val pm = activity.packageManager
                    val launch = pm.getLaunchIntentForPackage("com.tailscale.ipn")
                    // Falls back to a browser view of the download page when the package has no
                    // launch intent.
                    activity.startActivity(launch ?: Intent(Intent.ACTION_VIEW, Uri.parse("https://tailscale.com/download/android")))
                } catch (e: Exception) {
                    // A failed start becomes a message instead of an exception escaping the click
                    // handler.
                    activity.model.setErrorMessage("Install or open Tailscale from your device’s app launcher, then return here.")
                }
            }
            2 -> (target as MainActivity).model.stopAgent()
            else -> (target as ChatSearchDialog).newChat.invoke()
        }
    }
}
