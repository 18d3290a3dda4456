/*
 * Button handler that refreshes the model's session and then calls its stopAgent.
 */
package app.relay

import android.view.View
import app.nortera.MainActivity

class StopAgentListener(
    private val activity: MainActivity
) : View.OnClickListener {

    override fun onClick(view: View) {
        val controller = activity.model
        controller.touchSession()
        controller.stopAgent()
    }
}
