package app.relay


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
        else -> Unit
    }
}
