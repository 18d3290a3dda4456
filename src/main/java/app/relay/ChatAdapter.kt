/*
 * Renders a chat transcript in a RecyclerView, one vertical row per message with an author header,
 * the text and Copy and Edit buttons. Rows are built once in onCreateViewHolder and filled in
 * onBindViewHolder, which attaches a MessageActionListener to each button and an ItemClickListener
 * to the row. Tool messages start collapsed. Tapping one adds or removes its id in expandedIds,
 * and that row is redrawn so its header arrow and body follow the set.
 */
package app.relay

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.nortera.MainActivity

class ChatAdapter(
    private val activity: MainActivity

) : ListAdapter<ChatMessage, ChatViewHolder>(DiffCallback(2)) {

    /**
     * Ids of tool messages whose body is shown; ItemClickListener adds or removes an id on each
     * row tap.
     */
    val expandedIds = LinkedHashSet<String>()

    override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {
        val message = getItem(position)
        val author = holder.author
        val row = holder.itemView
        val editButton = holder.editButton
        val content = holder.content
        val role: String = message.role
        val messageId = message.id
        // Example: an expanded tool message with a blank title reads "Agent activity  ▴", and when
        // collapsed the arrow is ▾. Roles other than user and tool show "Agent".
        val header =
            if (role == "user") "You" else if (role == "tool") message.title.ifBlank { "Agent activity" } + "  " + (if (expandedIds.contains(
                    messageId
                )
            ) "▴" else "▾") else "Agent"
        author.text = header
        content.text = message.text
        val collapsed = role == "tool" && !expandedIds.contains(messageId)
        // A collapsed tool message hides its body.
        content.visibility = if (collapsed) View.GONE else View.VISIBLE
        // Every visual property is set on each bind because a recycled row keeps whatever the
        // previous message left on it.
        content.typeface =
            if (role == "tool") Typeface.MONOSPACE else Typeface.DEFAULT
        content.textSize = (if (role == "tool") 12 else 15).toFloat()
        holder.copyButton.setOnClickListener(
            MessageActionListener(
                activity,
                message,
                0
            )
        )
        val isUser = role == "user"
        // Shown only for user messages, and only while a selected agent exists and its canPrompt
        // is true.
        editButton.visibility = if (isUser && activity.model.findSelectedAgent()?.canPrompt == true) View.VISIBLE else View.GONE
        editButton.setOnClickListener(
            MessageActionListener(
                activity,
                message,
                1
            )
        )

        // Other roles get a null background so that a recycled user or tool row loses its tint.
        val background: GradientDrawable? = when (role) {
            "user", "tool" -> activity.createRoundedBackground(Color.rgb(239, 241, 236))
            else -> null
        }
        row.background = background
        // The row listener toggles expansion only for tool messages; taps on other rows do
        // nothing.
        row.setOnClickListener(ItemClickListener(message, this, holder, 2))
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ChatViewHolder {

        val root = activity.createColumn().apply {
            setPadding(activity.dp(12), activity.dp(15), activity.dp(12), activity.dp(15))
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
        }
        val role = activity.createTextView(12, "", true)
        val content =
            activity.createTextView(15, "", false).apply { setPadding(0, activity.dp(8), 0, 0); setTextIsSelectable(true) }
        root.addView(role)
        root.addView(content)
        val actions = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        // Empty click handlers here; the working listeners are attached on every bind.
        val copy = activity.createButton("Copy", "Copy") { }
        val edit =
            activity.createButton("Edit as draft", "Edit as draft") { }
        actions.addView(copy)
        actions.addView(edit)
        root.addView(actions)
        return ChatViewHolder(root, role, content, copy, edit)
    }
}
