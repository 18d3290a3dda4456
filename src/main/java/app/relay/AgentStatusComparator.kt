/*
 * Orders agents with "waiting" first, "working" second and any other status last; agents of equal
 * rank compare as zero.
 */
package app.relay

import java.util.Comparator

class AgentStatusComparator : Comparator<Agent> {
    override fun compare(left: Agent, right: Agent): Int {
        val leftRank = when (left.status) {
            "waiting" -> 0
            "working" -> 1
            else -> 2
        }
        val rightRank = when (right.status) {
            "waiting" -> 0
            "working" -> 1
            else -> 2
        }
        return leftRank.compareTo(rightRank)
    }
}
