/*
 * Picks one small conversion by kind.
 */
package app.relay


class MappingFunction(
    private val kind: Int,
) : Function1<Any?, Any?> {
    // Shared one-argument callbacks, selected by kind.
    override fun invoke(value: Any?): Any? = when (kind) {
        0 -> (value as Throwable).cause
        // Byte 10 gives "0a" and byte -1 gives "ff".
        1 -> "%02x".format(value as Byte)
        2 -> Unit
        else -> Unit
    }
}
