/*
 * Turns the result of a stop, answer or response request into a status message shown through a
 * RelayController.
 */
package app.relay

import org.json.JSONObject

/**
 * kind picks the message pair: 0 stop, 1 answer, 2 response. Any other value does nothing,
 * and Unit is always returned.
 */
class ResponseCallback(val kind: Int, val controller: Any?): (Any?) -> Any? {

        override fun invoke(result: Any?): Any? {
            when (kind) {
                0 -> {
                    // Casts happen only inside the matched branch, so a non-Result value, or a
                    // controller that is null or not a RelayController, throws when invoked.
                    result as Result<JSONObject>
                    result.onSuccess {
                        controller as RelayController
                        controller.setErrorMessage("Stop requested.")
                        // Only the stop branch asks the controller to reload agent messages after
                        // success.
                        controller.requestAgentMessages()
                    }.onFailure { error ->
                        controller as RelayController
                        // Exceptions without a message fall back to fixed text; the answer and
                        // response branches below do the same with their own wording.
                        controller.setErrorMessage(error.message ?: "Could not stop the agent.")
                    }
                }
                1 -> {
                    result as Result<JSONObject>
                    result.onSuccess {
                        controller as RelayController
                        controller.setErrorMessage("Answer sent.")
                    }.onFailure { error ->
                        controller as RelayController
                        controller.setErrorMessage(error.message ?: "Answer was not confirmed.")
                    }
                }
                2 -> {
                    result as Result<JSONObject>
                    result.onSuccess {
                        controller as RelayController
                        controller.setErrorMessage("Response sent.")
                    }.onFailure { error ->
                        controller as RelayController
                        controller.setErrorMessage(error.message ?: "Response was not confirmed.")
                    }
                }
            }

            return Unit
        }
    }
