package app.relay

import android.net.Uri
import android.widget.TextView
import app.nortera.MainActivity

/**
 * Mode 0 copies the device-link code; mode 1 copies the enrollment URL built from it.
 */
class DeviceLinkAction private constructor(
    private val mode: Int,
    private val activity: MainActivity,
    private val label: String?,
    private val generation: Long,
    private val status: TextView,
) : () -> Unit {

    /**
     * Argument order selects the mode: activity first copies the URL (1), label first copies the
     * code (0).
     */
    constructor(activity: MainActivity, label: String?, generation: Long, status: TextView) : this(1, activity, label, generation, status)

    constructor(label: String?, generation: Long, status: TextView, activity: MainActivity) : this(0, activity, label, generation, status)

    override fun invoke() {
        when (mode) {
            0 -> {
                // The label must be non-null in this mode, or this throws.
                MainActivity.copyCode(generation, status, activity, label!!, "Device-link code")
            }
            else -> {
                // Trailing slashes are trimmed so a relay URL ending in "/" does not produce
                // "//#enrollment=".
                val url = activity.model.getRelayUrl().trimEnd('/') + "/#enrollment=" + Uri.encode(label)
                MainActivity.copyCode(generation, status, activity, url, "Device-link URL")
            }
        }
    }
}
