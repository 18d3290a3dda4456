/*
 * Fills the model spinner from a model-list response, but only for the latest request tracked by
 * the shared counter. Failed results change nothing.
 */
package app.relay

import android.widget.Spinner
import app.nortera.MainActivity
import app.nortera.relay.RelayUtil
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class ModelListLoader(private val requestId: Int, private val requestCounter: Ref.IntRef, private val models: Ref.ObjectRef<List<JSONObject>>, private val activity: MainActivity, private val modelSpinner: Spinner) : (Result<*>) -> Unit {
    override fun invoke(outcome: Result<*>) {
        // Ignore responses for a request that has been superseded.
        if (requestId != requestCounter.element) return
        outcome.onSuccess {
            models.element = RelayUtil.readJsonObjects((it as JSONObject).optJSONArray("models"), 1000)
            // The default label comes first, which is why CreateAgentListener subtracts one from
            // the spinner position.
            activity.bindSpinner(modelSpinner, listOf("Use computer's default") + models.element.map { item -> item.getString("name") })
        } } }
