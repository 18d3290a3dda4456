package app.relay

import android.content.DialogInterface
import app.nortera.MainActivity
import org.json.JSONObject

/**
 * Sends approval for an inspected pairing. requestId comes from the inspect response, so getString
 * throws JSONException if it is absent.
 */
class PairingApproveListener(
    private val activity: MainActivity,
    private val code: String,
    private val request: JSONObject
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        val model = activity.model
        val requestId = request.getString("requestId")
        val done = MainCallback(activity, 6)
        model.socket.sendRequest(
            "/api/pairing/approve",
            JSONObject().put("code", code).put("requestId", requestId),
            done = done
        )
    }
}
