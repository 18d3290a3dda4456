/*
 * Keeps the heading, subtitle and preview text views of one device-list row for rebinding.
 */
package app.relay

import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class DeviceViewHolder(
    view: LinearLayout,
    val heading: TextView,
    val subtitle: TextView,
    val preview: TextView
) : RecyclerView.ViewHolder(view)
