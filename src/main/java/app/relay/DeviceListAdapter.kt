/*
 * Shows devices and their agents in one RecyclerView list that mixes three item kinds: a device
 * header, an agent row and an empty-state message. getItemViewType gives each kind its own view
 * type, so onCreateViewHolder can give agent rows a rounded card and a taller minimum height.
 * Because holders are pooled per view type, they are never shared between kinds. onBindViewHolder
 * fills the three text views for each kind and sets the row's click handler. Agent taps go through
 * ItemClickListener to the open callback given to the constructor.
 */
package app.relay

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.nortera.MainActivity

class DeviceListAdapter(
    private val activity: MainActivity,
    val open: (Agent) -> Unit
) : ListAdapter<ListItem, DeviceViewHolder>(DiffCallback(1)) {

    /**
     * Display names keyed by agent id; agents with no entry show their raw id. Assigning a new map
     * does not redraw rows by itself.
     */
    var aliases: Map<String, String> = emptyMap()

    /**
     * With no else branch, this compiles only while these three cases cover every ListItem, so a
     * new kind needs a branch here and in onBindViewHolder.
     */
    override fun getItemViewType(position: Int): Int = when (val item = getItem(position)) {
        is DeviceHeaderItem -> 0
        is ChatKey -> 1
        is EmptyKey -> 2
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {

        val heading = holder.heading
        val subtitle = holder.subtitle
        val preview = holder.preview
        val row = holder.itemView
        when (val item = getItem(position)) {
            is DeviceHeaderItem -> {
                val computer = item.computer
                val online = item.online
                heading.text = computer.name
                // Example: an online device with 3 agents shows "Online · 3 agents · ID: "
                // followed by its id, in the success color.
                subtitle.text = "${if (online) "Online" else "Offline"} · ${item.count} agents · ID: ${computer.id}"
                subtitle.setTextColor(
                    if (online) MainActivity.successColor
                    else MainActivity.mutedColor
                )
                preview.visibility = View.GONE
                row.contentDescription = "Device section: ${computer.name}"
                row.setOnClickListener(ClickAction(3, activity, item))
            }
            is EmptyKey -> {
                heading.text = item.message
                heading.textSize = 13f
                // Text size and color are set only here, because this holder has its own view type
                // and never serves the other kinds.
                heading.setTextColor(MainActivity.mutedColor)
                subtitle.visibility = View.GONE
                preview.visibility = View.GONE
                row.contentDescription = item.message
                row.setOnClickListener(null)
            }
            is ChatKey -> {
                val agent = item.agent
                // Nesting indent in dp: depth 0 gives 17, matching the default padding, and depth
                // 2 gives 41.
                val indent = item.depth * 12 + 17
                row.setPadding(activity.dp(indent), activity.dp(12), activity.dp(17), activity.dp(12))
                val parentId = agent.parentId
                val title = agent.title
                val approvalList = agent.approvals
                val agentId = agent.id
                heading.text = "${if (parentId.isNotEmpty()) "↳ " else ""}$title"
                subtitle.text =
                    "${agent.statusLabel()} · ${agent.provider} · ${aliases[agentId] ?: agentId}"
                subtitle.setTextColor(
                    when (agent.status) {
                        "working" -> MainActivity.successColor
                        "waiting" -> MainActivity.warningColor
                        "error" -> MainActivity.errorColor
                        else -> MainActivity.mutedColor
                    }
                )
                // With pending approvals, the preview summarises the first one: its first question
                // if it carries a questions array, otherwise its title. Example: two approvals,
                // the first with questions [{question: "Run tests?"}], give "2 pending · Run
                // tests?". optString yields an empty string for a missing key.
                preview.text = if (approvalList.isNotEmpty()) {
                    val pendingCount = approvalList.size
                    val questions =
                        approvalList.first().optJSONArray("questions")
                    val firstQuestion = questions?.optJSONObject(0)
                    val summary =
                        if (firstQuestion == null) approvalList.first().optString("title")
                        else firstQuestion.optString("question")
                    "$pendingCount pending · $summary"
                } else agent.preview
                row.contentDescription =
                    "${title}, ${agent.statusLabel()}, ${aliases[agentId] ?: agentId}"
                // Uses the secondary constructor, which refreshes the session before calling open.
                row.setOnClickListener(ItemClickListener(activity, this, agent))
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): DeviceViewHolder {
        val root = activity.createColumn().apply {
            // Only agent rows (type 1) get the card background and the 106 dp minimum height;
            // headers and empty rows use 56 dp.
            background = if (viewType == 1) activity.createRoundedBackground(MainActivity.surfaceColor) else null
            setPadding(activity.dp(17), activity.dp(17), activity.dp(17), activity.dp(17))
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            ).also { p: RecyclerView.LayoutParams ->
                p.setMargins(activity.dp(3), activity.dp(5), activity.dp(3), activity.dp(5))
            }
            minimumHeight = activity.dp(if (viewType == 1) 106 else 56)
            isFocusable = true
            // Android drops touches that arrive while another window covers this row.
            filterTouchesWhenObscured = true
        }
        val title = activity.createTextView(16, "", bold = true)
        val subtitle = activity.createTextView(12, "", false)
        val preview = activity.createTextView(13, "", false)
        subtitle.setPadding(0, activity.dp(7), 0, activity.dp(7))
        preview.setTextColor(MainActivity.mutedColor)
        preview.maxLines = 2
        root.addView(title)
        root.addView(subtitle)
        root.addView(preview)
        return DeviceViewHolder(root, title, subtitle, preview)
    }
}
