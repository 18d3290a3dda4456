package app.relay

import android.widget.Spinner
import app.nortera.MainActivity
import kotlin.jvm.internal.Ref

/**
 * Wraps MainActivity.requestSourceOptions as a callback. The shared Ref holders are read when it
 * runs, not when it is built.
 */
class ActionRunner(
    private val devices: ArrayList<Any?>,
    private val agentSpinner: Spinner,
    private val selectedDevices: Ref.ObjectRef<Any?>,
    private val deviceSpinner: Spinner,
    private val optionsSpinner: Spinner,
    private val selectedIndex: Ref.IntRef,
    private val selectedCache: Ref.ObjectRef<Any?>,
    private val activity: MainActivity,
    private val spinner: Spinner,
    private val action: Int
) : () -> Unit {
    override fun invoke() {
        MainActivity.requestSourceOptions(devices, agentSpinner, selectedDevices, deviceSpinner, optionsSpinner, selectedIndex, selectedCache, activity, spinner)
    }
}
