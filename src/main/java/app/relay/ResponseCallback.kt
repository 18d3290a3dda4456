package app.relay

import org.json.JSONObject

/**
 * hostClass picks the message pair: 0 stop, 1 answer, 2 response. Any other value does nothing,
 * and Unit is always returned.
 */
class ResponseCallback(val hostClass: Int, val hostAction: Any?): (Any?) -> Any? {

        override fun invoke(result: Any?): Any? {
            when (hostClass) {
                0 -> {
                    // Unchecked cast: callers must pass a Result<JSONObject> and a
                    // RelayController, or a ClassCastException is thrown here.
                    result as Result<JSONObject>
                    result.onSuccess {
                        hostAction as RelayController
                        hostAction.setErrorMessage("Stop requested.")
                        // After a successful stop, the agent messages are fetched again.
                        hostAction.requestAgentMessages()
                    }.onFailure { error ->
                        hostAction as RelayController
                        hostAction.setErrorMessage(error.message ?: "Could not stop the agent.")
                    }
                }
                1 -> {
                    result as Result<JSONObject>
                    result.onSuccess {
                        hostAction as RelayController
                        hostAction.setErrorMessage("Answer sent.")
                    }.onFailure { error ->
                        hostAction as RelayController
                        hostAction.setErrorMessage(error.message ?: "Answer was not confirmed.")
                    }
                }
                2 -> {
                    result as Result<JSONObject>
                    result.onSuccess {
                        hostAction as RelayController
                        hostAction.setErrorMessage("Response sent.")
                    }.onFailure { error ->
                        hostAction as RelayController
                        hostAction.setErrorMessage(error.message ?: "Response was not confirmed.")
                    }
                }
            }

            return Unit
        }
    }
