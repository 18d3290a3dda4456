package app.relay

import androidx.recyclerview.widget.DiffUtil

/**
 * Kinds 0 and 1 behave identically.
 */
class DiffCallback<T : Any>(
    private val kind: Int,
) : DiffUtil.ItemCallback<T>() {
    // Kinds 0 and 1 compare sidebar items, any other kind compares chat messages.
    override fun areItemsTheSame(oldItem: T, newItem: T): Boolean = when (kind) {
        // Rows match by key; contents are compared with equals, so any difference rebinds the row.
        0 -> (oldItem as ListItem).key == (newItem as ListItem).key
        1 -> (oldItem as ListItem).key == (newItem as ListItem).key
        else -> (oldItem as ChatMessage).id == (newItem as ChatMessage).id
    }

    // Rows and messages are data classes, so equals compares every field.
    override fun areContentsTheSame(oldItem: T, newItem: T): Boolean = oldItem == newItem
}
