/*
 * Positive-button handler of the attach confirmation: it sends the pairing code and the device's
 * requestId to the approve endpoint and hands the response to MainCallback.
 */
package app.relay

import android.content.DialogInterface
import app.nortera.MainActivity
import org.json.JSONObject

class PairingApproveListener(
    private val activity: MainActivity,
    private val code: String,
    private val device: JSONObject
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val model = activity.model
        // getString throws JSONException if requestId is absent, before any request is sent.
        val requestId = device.getString("requestId")
        val done = MainCallback(activity, 6)
        model.client.sendRequest(
            "/api/pairing/approve",
            JSONObject().put("code", code).put("requestId", requestId),
            done = done
        )
    }
}
