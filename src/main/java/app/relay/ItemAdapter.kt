/*
 * Builds and binds rows for the chat search list. Each row is a plain TextView created in code,
 * and binding fills its text from the row type, indents tasks by their depth and attaches a click
 * that opens the chat only for task rows.
 */
package app.relay

import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import app.nortera.relay.RelayUtil

/**
 * DiffCallback(0) matches rows by ListItem key.
 */
class ItemAdapter(
    private val host: ChatSearchDialog,
) : ListAdapter<Any, AgentItemHolder>(DiffCallback(0)) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AgentItemHolder {
        return AgentItemHolder(TextView(host.activity).apply {
            textSize = 14f
            minimumHeight = host.toPx(54)
            setTextColor(Color.rgb(32, 37, 33))
            RelayUtil.hardenTouches(this)
            isFocusable = true
        })
    }

    override fun onBindViewHolder(holder: AgentItemHolder, position: Int) {
        val item = getItem(position) as ListItem
        val text = holder.text
        val isTask = item is ChatKey
        // Nested tasks are indented by their depth.
        val depth = if (item is ChatKey) item.depth * 12 else 0
        // A depth of 2 gives 10 + 24 = 34 as left padding, converted by host.toPx.
        text.setPadding(host.toPx(10 + depth), host.toPx(10), host.toPx(10), host.toPx(10))
        text.text = when (item) {
            is DeviceHeaderItem -> "${item.computer.name} · ${if (item.online) "Online" else "Offline"}"
            is ChatKey -> {
                val task = item.agent
                val prefix = if (task.parentId.isNotEmpty()) "↳ " else ""
                val approvals = if (task.approvals.isEmpty()) ""
                else " · ${task.approvals.size} requests"
                "$prefix${task.title}\n${task.statusLabel()} · ${task.provider}$approvals"
            }
            is EmptyKey -> item.message
        }
        text.contentDescription = text.text
        // Passing null for other rows removes any listener left on a recycled view.
        text.setOnClickListener(if (isTask) ClickAction(1, host, item) else null)
    }
}
