/*
 * Holds an origin, an epoch and a remember flag as one value.
 */
package app.relay

data class UnlockContext(
    val origin: String,
    val epoch: Long,
    val remember: Boolean,
)
