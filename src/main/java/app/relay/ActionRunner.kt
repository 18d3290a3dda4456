/*
 * Wraps a call to MainActivity.requestSourceOptions as a no-argument function, so it can be passed
 * wherever a () -> Unit callback is expected.
 */
package app.relay

import android.widget.Spinner
import app.nortera.MainActivity
import kotlin.jvm.internal.Ref

class ActionRunner(
    private val computers: ArrayList<Any?>,
    private val computerSpinner: Spinner,
    private val sources: Ref.ObjectRef<Any?>,
    private val sourceSpinner: Spinner,
    private val workspaceSpinner: Spinner,
    private val requestCounter: Ref.IntRef,
    private val models: Ref.ObjectRef<Any?>,
    private val activity: MainActivity,
    private val modelSpinner: Spinner,
    private val action: Int
) : () -> Unit {
    override fun invoke() {
        // Forwards the captured list, spinners, shared holders, counter and activity unchanged, so
        // the call sees whatever those holders contain at the moment it runs.
        MainActivity.requestSourceOptions(computers, computerSpinner, sources, sourceSpinner, workspaceSpinner, requestCounter, models, activity, modelSpinner)
    }
}
