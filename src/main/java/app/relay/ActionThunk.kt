package app.relay

import java.io.Closeable
import java.io.IOException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.jvm.internal.Ref
import kotlin.time.AbstractLongTimeSource

/**
 * Dispatches on caseId. arg must have the type its case casts to, or a ClassCastException follows.
 */
@Suppress("DEPRECATION", "UNCHECKED_CAST")
class ActionThunk<out R>(private val caseId: Int, private val arg: Any) : () -> R {
    override fun invoke(): R {
        when (caseId) {
            0 -> {
                val transfer = arg as TransferDialog
                transfer.closed = true
                // A pending request is declined only in review or choose mode, and only when it
                // has an id.
                if (transfer.mode == "review" || transfer.mode == "choose") {
                    transfer.request?.optString("id")?.let { transfer.model.decline(it) }
                }
                transfer.input?.text?.clear()
                transfer.request = null
            }
            1 -> {
                val search = arg as ChatSearchDialog
                search.model.state.f(search.listener)
            }
            2 -> {
                (arg as L.A_2).reportFullyDrawn()
                // This case yields null instead of Unit.
                return null as R
            }
            3 -> try {
                return (arg as () -> List<X509Certificate>)() as R
            } catch (e: SSLPeerUnverifiedException) {
                return emptyList<X509Certificate>() as R
            }
            4 -> return (arg as List<*>) as R
            5 -> return (arg as c0.n_2).a().map { it as X509Certificate } as R
            6 -> try {
                (arg as j0.r_2).x.r(2, 0, false)
            } catch (e: IOException) {
                (arg as j0.r_2).i(j0.b_2.PROTOCOL_ERROR, j0.b_2.PROTOCOL_ERROR, e)
            }
            7 -> return AbstractLongTimeSource.a(arg as AbstractLongTimeSource) as R
            8 -> d0.e_2.b(arg as s0.g_2)
            9 -> d0.e_2.b((arg as Ref.ObjectRef<*>).element as Closeable?)
            else -> (arg as s0.c_2).a()
        }
        // Every case without an explicit return yields Unit.
        return Unit as R
    }
}
