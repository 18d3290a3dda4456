package app.relay

import kotlin.time.InstantKt
import tree.KeyValueNode

class MappingFunction(
    private val kind: Int,
) : Function1<Any?, Any?> {
    // Shared one-argument callbacks, selected by kind.
    override fun invoke(p1: Any?): Any? = when (kind) {
        // Null when the throwable has no cause.
        0 -> (p1 as Throwable).cause
        // Two lowercase hex digits; a negative byte such as -1 gives "ff".
        1 -> "%02x".format(p1 as Byte)
        2 -> Unit
        3 -> Unit
        // Null when the parent is not a KeyValueNode.
        4 -> (p1 as KeyValueNode).parent as? KeyValueNode
        5 -> (p1 as KeyValueNode).let { "${it.key}=${it.value}" }
        6 -> InstantKt.b(p1 as Char)
        7 -> InstantKt.e(p1 as Char)
        8 -> InstantKt.c(p1 as Char)
        9 -> InstantKt.a(p1 as Char)
        10 -> InstantKt.f(p1 as Char)
        else -> InstantKt.d(p1 as Char)
    }
}
