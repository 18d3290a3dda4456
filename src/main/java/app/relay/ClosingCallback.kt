/*
 * An OkHttp callback that ignores failures and closes every response unread, releasing its
 * connection.
 */
package app.relay

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

internal class ClosingCallback(private val kind: Int) : Callback {
    override fun onFailure(call: Call, e: IOException) = Unit
    override fun onResponse(call: Call, response: Response) = response.close()

    companion object { val DEFAULT = ClosingCallback(0) }
}
