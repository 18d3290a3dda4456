/*
 * Turns one OkHttp call's outcome into a Result holding a JSON object and posts it, with the
 * captured generation and session, to the owner's handler as a RelayCallbackTask. Transport and
 * parse failures become code-0 RequestErrors with a fixed message, while HTTP errors keep their
 * status and the body's error text.
 */
package app.relay

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import javax.net.ssl.SSLException

internal class RelayCallback(
    private val confirmDelivery: Boolean,
    private val owner: RelayClient,
    private val generation: Long,
    private val session: String?,
    private val callback: (Result<JSONObject>) -> Unit,
) : Callback {
    override fun onResponse(call: Call, response: Response) {
        // runCatching turns every throw here into a failure, including a missing body, the size
        // check and JSON parsing.
        var result = runCatching {
            response.use {
                val source = it.body!!.source()
                // Being able to buffer one byte past 2 MiB means the body is too large.
                if (source.request(2097153L)) {
                    throw RequestError(0, "The relay response exceeded the size limit.")
                }
                val text = source.readUtf8()
                // A blank body counts as an empty object; other non-JSON text throws and becomes
                // an invalid-response error below.
                val json = if (text.isBlank()) JSONObject() else JSONObject(text)
                if (!it.isSuccessful) {
                    throw RequestError(
                        code = it.code,
                        message = json.optString("error", "Relay request failed (${it.code})."),
                    )
                }
                json
            }
        }
        val error = result.exceptionOrNull()
        // Only HTTP errors with a non-zero code pass through unchanged; the size-limit error also
        // has code 0, so its message is replaced here.
        if (error != null && (error !is RequestError || error.code == 0)) {
            result = Result.failure(
                when {
                    // With confirmDelivery set, this message wins over every other cause, SSL
                    // included.
                    confirmDelivery -> RequestError(
                        0,
                        "Delivery was not confirmed. Check the agent before sending again.",
                    )
                    error is IOException -> if (error is SSLException) {
                        RequestError(0, "Secure connection failed. Check the relay's certificate and HTTPS address.")
                    } else {
                        RequestError(0, "Cannot reach your relay. Check the connection and try again.")
                    }
                    else -> RequestError(0, "The relay returned an invalid response.")
                },
            )
        }
        owner.handler.post(RelayCallbackTask(generation, owner, result, session, callback))
    }

    override fun onFailure(call: Call, e: IOException) {
        val result = Result.failure<JSONObject>(
            if (confirmDelivery && e !is SSLException) {
                RequestError(
                    0,
                    "Delivery was not confirmed. Check the agent before sending again.",
                )
            } else if (e is SSLException) {
                RequestError(0, "Secure connection failed. Check the relay's certificate and HTTPS address.")
            } else {
                RequestError(0, "Cannot reach your relay. Check the connection and try again.")
            },
        )
        owner.handler.post(RelayCallbackTask(generation, owner, result, session, callback))
    }
}
