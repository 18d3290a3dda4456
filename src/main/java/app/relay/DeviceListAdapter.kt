package app.relay

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.nortera.MainActivity
import org.json.JSONObject

/**
 * Lists device headers, agent task rows and hints. View types 0, 1 and 2 must stay in step with
 * onCreateViewHolder, which styles type 1 as a card.
 */
class DeviceListAdapter(
    private val activity: MainActivity,
    val open: (Agent) -> Unit
) : ListAdapter<ListItem, DeviceViewHolder>(DiffCallback(1)) {

    /**
     * Display names keyed by agent id; a row shows the raw id when no alias exists.
     */
    var aliases: Map<String, String> = emptyMap()

    override fun getItemViewType(position: Int): Int = when (val item = getItem(position)) {
        is DeviceHeaderItem -> 0
        is ChatKey -> 1
        is EmptyKey -> 2
        else -> throw NoWhenBranchMatchedException()
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {

        val heading = holder.heading
        val subtitle = holder.subtitle
        val preview = holder.preview
        val row = holder.itemView
        val f = activity
        when (val item = getItem(position)) {
            is DeviceHeaderItem -> {
                val computer = item.computer
                val agents = item.online
                heading.text = computer.name
                subtitle.text = "${if (agents) "Online" else "Offline"} · ${item.count} agents · ID: ${computer.id}"
                subtitle.setTextColor(
                    if (agents) MainActivity.successColor
                    else MainActivity.mutedColor
                )
                preview.visibility = View.GONE
                row.contentDescription = "Device section: ${computer.name}"
                row.setOnClickListener(ClickAction(3, f, item))
            }
            is EmptyKey -> {
                heading.text = item.text
                heading.textSize = 13f
                heading.setTextColor(MainActivity.mutedColor)
                subtitle.visibility = View.GONE
                preview.visibility = View.GONE
                row.contentDescription = item.text
                row.setOnClickListener(null)
            }
            is ChatKey -> {
                val childId = item.agent
                // Indent grows 12dp per depth level from a 17dp base: depth 0 gives 17, depth 2
                // gives 41.
                val hintId = item.depth * 12 + 17
                row.setPadding(f.dp(hintId), f.dp(12), f.dp(17), f.dp(12))
                val approvals = childId.parentId
                val questions = childId.title
                val approvalList = childId.approvals
                val call_id = childId.id
                // A non-empty parentId marks a child agent with an arrow prefix.
                heading.text = "${if (approvals.isNotEmpty()) "↳ " else ""}$questions"
                subtitle.text =
                    "${childId.statusLabel()} · ${childId.provider} · ${aliases[call_id] ?: call_id}"
                subtitle.setTextColor(
                    when (childId.status) {
                        "working" -> MainActivity.successColor
                        "waiting" -> MainActivity.warningColor
                        "error" -> MainActivity.errorColor
                        else -> MainActivity.mutedColor
                    }
                )
                // With pending approvals, the preview shows their count and the first approval's
                // first question. It shows that approval's title when it has no questions, e.g. "2
                // pending · Run tests?".
                preview.text = if (approvalList.isNotEmpty()) {
                    val noteRaw = approvalList.size
                    val noteContent =
                        (approvalList.first() as JSONObject).optJSONArray("questions")
                    val noteObj = noteContent?.optJSONObject(0)
                    val t =
                        if (noteObj == null) (approvalList.first() as JSONObject).optString("title")
                        else noteObj.optString("question")
                    "$noteRaw pending · $t"
                } else childId.preview
                row.contentDescription =
                    "${questions}, ${childId.statusLabel()}, ${aliases[call_id] ?: call_id}"
                // The secondary constructor selects mode 1, which opens this agent.
                row.setOnClickListener(ItemClickListener(activity, this, childId))
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        i: Int
    ): DeviceViewHolder {
        val f = activity
        val root = f.createColumn().apply {
            // Only task rows (type 1) get the rounded card background and the taller 106dp minimum
            // height.
            background = if (i == 1) f.createRoundedBackground(MainActivity.surfaceColor) else null
            setPadding(f.dp(17), f.dp(17), f.dp(17), f.dp(17))
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            ).also { p: RecyclerView.LayoutParams ->
                p.setMargins(f.dp(3), f.dp(5), f.dp(3), f.dp(5))
            }
            minimumHeight = f.dp(if (i == 1) 106 else 56)
            isFocusable = true
            // Ignores touches while another window covers the row.
            filterTouchesWhenObscured = true
        }
        val title = f.createTextView(16, "", bold = true)
        val agent = f.createTextView(12, "", false)
        val status = f.createTextView(13, "", false)
        agent.setPadding(0, f.dp(7), 0, f.dp(7))
        status.setTextColor(MainActivity.mutedColor)
        status.maxLines = 2
        root.addView(title)
        root.addView(agent)
        root.addView(status)
        return DeviceViewHolder(root, title, agent, status)
    }
}
