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
    private val code: String?,
    private val expiresAt: Long,
    private val status: TextView,
) : () -> Unit {

    /**
     * Argument order selects the mode: activity first copies the URL (1), code first copies the
     * code (0).
     */
    constructor(activity: MainActivity, code: String?, expiresAt: Long, status: TextView) : this(1, activity, code, expiresAt, status)

    constructor(code: String?, expiresAt: Long, status: TextView, activity: MainActivity) : this(0, activity, code, expiresAt, status)

    override fun invoke() {
        when (mode) {
            0 -> {
                // The code must be non-null in this mode, or this throws.
                MainActivity.copyCode(expiresAt, status, activity, code!!, "Device-link code")
            }
            else -> {
                // Trailing slashes are trimmed so a relay URL ending in "/" does not produce
                // "//#enrollment=".
                val url = activity.model.getRelayUrl().trimEnd('/') + "/#enrollment=" + Uri.encode(code)
                MainActivity.copyCode(expiresAt, status, activity, url, "Device-link URL")
            }
        }
    }
}
