/*
 * Scrolls the list to its last item, only when scrolling to the end is requested and items exist.
 */
package app.relay

import androidx.recyclerview.widget.RecyclerView

class ScrollToLastRunnable(val scrollToEnd: Boolean, val items: List<ChatMessage>, val listView: RecyclerView?) : Runnable {
    override fun run() {
        if (!scrollToEnd || items.isEmpty()) return
        listView?.scrollToPosition(items.lastIndex)
    }
}
