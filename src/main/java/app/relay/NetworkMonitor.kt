/*
 * Receives connectivity callbacks and posts each one as a task on the model's main handler, so the
 * tracked network and the client are updated on that thread in arrival order.
 */
package app.relay

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

class NetworkMonitor(val model: RelayController) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        model.mainHandler.post(NetworkChangeTask(model, network, 1))
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        model.mainHandler.post(BackgroundTask(model, network, networkCapabilities, 1))
    }

    override fun onLost(network: Network) {
        model.mainHandler.post(NetworkChangeTask(model, network, 0))
    }
}
