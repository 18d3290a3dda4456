/*
 * Packs several small deferred actions into one function object: the constructor fixes a case
 * number and a single untyped argument, and invoke casts that argument to the type its case
 * expects before acting on it. Cases that produce a value (the certificate lists, and null for
 * case 2) return early, while every other case falls through to return Unit. Any caseId without
 * its own branch, including 6 and 7, treats the argument as a WebSocket and cancels it.
 */
package app.relay

import java.io.Closeable
import java.io.IOException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.jvm.internal.Ref
import okhttp3.internal.closeQuietly

@Suppress("DEPRECATION", "UNCHECKED_CAST")
class ActionThunk<out R>(private val caseId: Int, private val arg: Any) : () -> R {
    override fun invoke(): R {
        when (caseId) {
            0 -> {
                val transfer = arg as TransferDialog
                transfer.dismissed = true
                // The model is asked to cancel only while the transfer is in review or choose and
                // only when its id is non-empty; a null transfer or a missing id skips the call.
                if (transfer.state == "review" || transfer.state == "choose") {
                    transfer.transfer?.optString("id")?.takeIf(String::isNotEmpty)?.let { transfer.model.cancelTransfer(it) }
                }
                transfer.contextInput?.text?.clear()
                transfer.transfer = null
            }
            1 -> {
                val search = arg as ChatSearchDialog
                search.model.stateStore.removeObserver(search.listener)
            }
            2 -> {
                (arg as android.app.Activity).reportFullyDrawn()
                return null as R
            }
            3 -> try {
                // Runs the supplied certificate provider; an unverified peer yields an empty list
                // instead of an exception.
                return (arg as () -> List<X509Certificate>)() as R
            } catch (e: SSLPeerUnverifiedException) {
                return emptyList<X509Certificate>() as R
            }
            4 -> return (arg as List<*>) as R
            5 -> return (arg as okhttp3.Handshake).peerCertificates.map { it as X509Certificate } as R
            8 -> (arg as Closeable).closeQuietly()
            // Closes whatever the reference holds at call time, doing nothing when it holds null.
            9 -> ((arg as Ref.ObjectRef<*>).element as Closeable?)?.closeQuietly()
            else -> (arg as okhttp3.WebSocket).cancel()
        }
        return Unit as R
    }
}
