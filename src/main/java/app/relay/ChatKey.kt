package app.relay

/**
 * The key string holds only agent.id, so ChatKeys that differ only in depth share one key.
 */
internal data class ChatKey(val agent: Agent, val depth: Int) : ListItem("agent:${agent.id}") {
    override fun toString() = "Chat(agent=$agent, depth=$depth)"
}
