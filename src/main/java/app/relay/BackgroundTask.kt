package app.relay

import android.net.Network
import android.net.NetworkCapabilities
import app.nortera.relay.RelayUtil

/**
 * Kind 0 sends a logout. Any other kind handles a network change for a RelayController.
 */
class BackgroundTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
           0 -> {
               val url = first as c0.q_2
               val token = second as String
               val client = third as RelayClient
               // POSTs an empty JSON object with the bearer token. The response goes to
               // ClosingCallback(2).
               val builder = c0.x_2()
               val urlBuilder = url.f()
               urlBuilder.c("/api/auth/logout")
               builder.c = urlBuilder.a()
               builder.f = (builder.f as RelayUtil).plusTag(ClosingCallback::class, ClosingCallback.TAG)
               builder.a("Authorization", "Bearer ".plus(token))
               builder.b("POST", RelayUtil.createRequestBody("{}", c0.s_2.a("application/json")))
               g0.o_2(client.httpClient, c0.y_2(builder), false).e(ClosingCallback(2))
           }
           else ->
            (first as RelayController).run {
                // Only reacts when the event's network is the controller's current one. Events for
                // other networks are ignored.
                if (other == second as Network) {
                    socket.onNetworkChanged(
                        (third as NetworkCapabilities).hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                        false,
                    )
                }
            }
        }
    }
}
