package app.relay

import app.nortera.MainActivity
import java.io.IOException
import kotlin.jvm.internal.Ref

/**
 * kind selects the action and fixes the types of target and argument. A mismatch throws
 * ClassCastException when the action is invoked.
 */
class BackgroundAction(
    val kind: Int,
    val target: Any,
    val argument: Any?,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                val activity = target as MainActivity
                activity.agentFilter = argument as String
                activity.viewModel.selectedTarget = null
                val state = activity.viewModel.stateStore.d() as ChatState?
                if (state != null) activity.renderState(state)
            }
            1 -> {
                val connection = target as j0.r_2
                val stream = argument as j0.z_2
                // A listener IOException is logged and the stream is reset with PROTOCOL_ERROR. A
                // second failure during that reset is ignored.
                try {
                    connection.a.b(stream)
                } catch (e: IOException) {
                    m0.e_2.a.j("Http2Connection.Listener failure for " + connection.c, 4, e)
                    try {
                        stream.e(j0.b_2.PROTOCOL_ERROR, e)
                    } catch (e2: IOException) {
                    }
                }
            }
            2 -> {
                val reader = target as j0.q_2
                val settings = argument as j0.E_2
                val merged = Ref.ObjectRef<j0.E_2>()
                val connection = reader.b
                val delta: Long
                var streams: Array<j0.z_2>? = null
                // The lock order is connection.x first, then connection. Taking them in the other
                // order elsewhere could deadlock.
                synchronized(connection.x) {
                    synchronized(connection) {
                        val previous = connection.s
                        val combined = j0.E_2()
                        combined.b(previous)
                        combined.b(settings)
                        merged.element = combined
                        // delta is the change in a() between the old and merged settings. For
                        // example, 65535 before and 1048576 after gives +983071, which is added to
                        // every open stream's e.
                        delta = combined.a().toLong() - previous.a()
                        // Only open streams need their send window adjusted.
                        if (delta != 0L && !connection.b.isEmpty()) {
                            streams = connection.b.values.toTypedArray()
                        }
                        connection.s = merged.element
                        f0.c_2.c(connection.j, "${connection.c} onSettings", 0L, BackgroundAction(3, connection, merged), 6)
                    }
                    try {
                        connection.x.i(merged.element)
                    } catch (e: IOException) {
                        connection.i(j0.b_2.PROTOCOL_ERROR, j0.b_2.PROTOCOL_ERROR, e)
                    }
                }
                // Stream windows are adjusted after both connection locks are released. Waiters
                // are woken only when the window grew.
                streams?.let { flows ->
                    for (flow in flows) {
                        synchronized(flow) {
                            flow.e = flow.e + delta
                            if (delta > 0L) (flow as java.lang.Object).notifyAll()
                        }
                    }
                }
            }
            else -> {
                val connection = target as j0.r_2
                val ref = argument as Ref.ObjectRef<*>
                connection.a.a(connection, ref.element as j0.E_2)
            }
        }
    }
}
