/*
 * Value-compared pair of the current agent and computer lists.
 */
package app.relay

data class Snapshot(val agents: List<Agent>, val computers: List<ComputerInfo>)
