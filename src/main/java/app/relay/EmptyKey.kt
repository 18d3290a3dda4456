package app.relay

/**
 * The key string holds only computerId; message does not affect it.
 */
internal data class EmptyKey(val computerId: String, val message: String) : ListItem("empty:$computerId") {
    override fun toString() = "Empty(computerId=$computerId, message=$message)"
}
