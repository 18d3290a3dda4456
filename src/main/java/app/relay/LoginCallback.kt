package app.relay

import org.json.JSONObject

class LoginCallback(
    val listener: RelayController,
    val options: UnlockContext,
    val baseUrl: String,
    val startedAt: Long
) : (Result<JSONObject>) -> Unit {

        override fun invoke(result: Result<JSONObject>) {
            result.onFailure { listener.handleUnlockError(it) }.onSuccess func@{ response ->
                // Relay tokens start with "arn_" and are 40 to 100 characters long.
                val username = runCatching {
                    val token = response.getString("token")
                    require(token.startsWith("arn_") && token.length in 40..100)
                    token
                }.getOrNull()
                if (username == null) {
                    listener.fail("The relay returned an invalid login response.")
                    return@func
                }
                // A remembered session is handed to the executor; otherwise the session is applied
                // right here, on the callback's thread.
                if (options.remember) 
                    listener.executor.execute(
                        RelayCallbackTask(listener, options, baseUrl, startedAt, username)
                    ) 
                else 
                    listener.applySession(username) 
                }
    }
}
