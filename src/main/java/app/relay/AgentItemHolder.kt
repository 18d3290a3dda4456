/*
 * Holds the single TextView that forms each agent list row.
 */
package app.relay

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class AgentItemHolder(
    val text: TextView,
) : RecyclerView.ViewHolder(text)
