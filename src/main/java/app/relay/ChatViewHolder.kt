/*
 * Holds the author, content and button views of one chat row so that binding needs no view
 * lookups.
 */
package app.relay

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ChatViewHolder(
    view: LinearLayout,
    val author: TextView,
    val content: TextView,
    val copyButton: Button,
    val editButton: Button
) : RecyclerView.ViewHolder(view)
