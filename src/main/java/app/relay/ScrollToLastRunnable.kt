package app.relay

import T.s0_2

class ScrollToLastRunnable(val scrollToEnd: Boolean, val items: List<AgentMessage>, val listView: s0_2?) : Runnable {
    override fun run() {
        // Empty lists are skipped, so lastIndex is never -1.
        if (!scrollToEnd || items.isEmpty()) return
        listView?.b0(items.lastIndex)
    }
}
