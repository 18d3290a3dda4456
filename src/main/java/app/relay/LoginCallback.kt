/*
 * Handles a relay login reply. A failure goes to the controller's unlock error handler. A
 * well-formed token either runs on the controller's executor in a RelayCallbackTask, when the
 * unlock context asks to remember it, or is applied as the session directly.
 */
package app.relay

import org.json.JSONObject

class LoginCallback(
    val controller: RelayController,
    val context: UnlockContext,
    val apiKey: String,
    val requestEpoch: Long
) : (Result<JSONObject>) -> Unit {

        override fun invoke(result: Result<JSONObject>) {
            result.onFailure { controller.handleUnlockError(it) }.onSuccess func@{ response ->
                // Relay tokens start with "arn_" and are 40 to 100 characters long.
                val sessionToken = runCatching {
                    val token = response.getString("token")
                    // A missing "token" field and a failed prefix or length check both throw
                    // inside runCatching, so either ends in the invalid-response message.
                    require(token.startsWith("arn_") && token.length in 40..100)
                    token
                }.getOrNull()
                if (sessionToken == null) {
                    controller.fail("The relay returned an invalid login response.")
                    return@func
                }
                if (context.remember) 
                    controller.executor.execute(
                        RelayCallbackTask(controller, context, apiKey, requestEpoch, sessionToken)
                    ) 
                else 
                    controller.applySession(sessionToken) 
                }
    }
}
