/*
 * Runnable that carries up to three untyped values and a kind selector, casting the values in run
 * according to kind. Kind 0 sends a logout request for a token, and every other kind reports a
 * network's internet capability to the relay client.
 */
package app.relay

import android.net.Network
import android.net.NetworkCapabilities
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class BackgroundTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
           0 -> {
               val url = first as HttpUrl
               val token = second as String
               val client = third as RelayClient
               val builder = Request.Builder()
               val urlBuilder = url.newBuilder()
               // Replaces only the path of the base URL, so its scheme, host and port are kept.
               urlBuilder.encodedPath("/api/auth/logout")
               builder.url(urlBuilder.build())
               builder.tag(ClosingCallback::class.java, ClosingCallback.DEFAULT)
               builder.header("Authorization", "Bearer ".plus(token))
               builder.method("POST", "{}".toRequestBody("application/json".toMediaType()))
               // The call is enqueued, so run returns before the request finishes, and the result
               // goes to the ClosingCallback.
               client.httpClient.newCall(builder.build()).enqueue(ClosingCallback(2))
           }
           else ->
            (first as RelayController).run {
                // Acts only when this network is still the controller's active one, so callbacks
                // about any other network are ignored.
                if (activeNetwork == second as Network) {
                    client.onNetworkChanged(
                        (third as NetworkCapabilities).hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                        false,
                    )
                }
            }
        }
    }
}
