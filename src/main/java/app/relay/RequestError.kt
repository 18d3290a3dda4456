/*
 * IOException with a numeric code; sendRequest uses 0 when no relay is chosen.
 */
package app.relay

import java.io.IOException

class RequestError(val code: Int, message: String) : IOException(message)
