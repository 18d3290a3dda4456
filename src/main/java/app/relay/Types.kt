package app.relay

/** A row of the agent and chat lists; rows with the same key are the same row. */
sealed class ListItem(val key: String)

enum class ConnectionStatus { LIVE, LOCKED, CONNECTING, OFFLINE, FAILED }

enum class Screen { LOCK, COMPUTERS, AGENTS, DETAIL }

/** The state RelayController publishes: the lock-screen message, the session and its snapshot. */
data class AgentSession(
    val message: String? = "",
    val keyRejected: Boolean = false,
    val active: Boolean = false,
    val status: ConnectionStatus = ConnectionStatus.LOCKED,
    val snapshot: Snapshot = Snapshot(emptyList(), emptyList()),
    val sending: Boolean = false,
)

class KeyChangedError(message: String) : Exception(message)
