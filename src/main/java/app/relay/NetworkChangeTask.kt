/*
 * Applies a network loss (kind 0) or a network arrival (other kinds) to the model's tracked active
 * network, then tells the client.
 */
package app.relay

import android.net.Network

class NetworkChangeTask(
    val model: RelayController,
    val network: Network,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                if (model.activeNetwork == network) {
                    model.activeNetwork = null
                    model.client.onNetworkChanged(false, false)
                }
            }
            else -> {
                // changed is true only when a different network replaces the tracked one.
                val changed = model.activeNetwork != network
                model.activeNetwork = network
                model.client.onNetworkChanged(true, changed)
            }
        }
    }
}
