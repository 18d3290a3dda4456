/*
 * Runs one of four relay steps, chosen by the constructor and stored in kind; the shared fields
 * hold different values per kind, so run casts them back. Kind 0 delivers a request result, kind 3
 * saves the API key and relay address and then posts kind 1 to mainHandler to apply the token or
 * report failure, and kind 2 loads a saved key for a SavedKeyPost. Kinds 0 and 1 act only while
 * their captured generation matches the client's.
 */
package app.relay

import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

internal class RelayCallbackTask private constructor(
    private val kind: Int,
    private val generation: Long,
    private val owner: Any?,
    private val payload: Any?,
    private val session: String?,
    private val callback: Any?,
) : Runnable {
    /**
     * Kind 0, built by RelayCallback for one request's result.
     */
    constructor(
        generation: Long,
        owner: RelayClient,
        payload: Result<JSONObject>,
        session: String?,
        callback: (Result<JSONObject>) -> Unit,
    ) : this(
        kind = 0,
        generation = generation,
        owner = owner,
        payload = payload,
        session = session,
        callback = callback,
    )

    constructor(
        generation: Long,
        owner: RelayController,
        session: String,
        challenge: UnlockContext,
        payload: Result<Unit>,
    ) : this(
        kind = 1,
        generation = generation,
        owner = owner,
        payload = payload,
        session = session,
        callback = challenge,
    )

    /**
     * Kind 2 keeps relayUrl in session and linkCode in payload.
     */
    constructor(
        owner: RelayController,
        relayUrl: String,
        generation: Long,
        linkCode: String,
        callback: UnlockCallback,
    ) : this(
        kind = 2,
        generation = generation,
        owner = owner,
        payload = linkCode,
        session = relayUrl,
        callback = callback,
    )

    /**
     * Kind 3 keeps apiKey in session and token in callback. A null apiKey fails the save through
     * session!! inside runCatching, and that failure reaches kind 1.
     */
    constructor(
        owner: RelayController,
        payload: UnlockContext,
        apiKey: String?,
        generation: Long,
        token: String,
    ) : this(
        kind = 3,
        generation = generation,
        owner = owner,
        payload = payload,
        session = apiKey,
        callback = token,
    )

    override fun run() {
        when (kind) {
            0 -> {
                val client = owner as RelayClient
                val delivery = callback as (Result<JSONObject>) -> Unit
                // Results from an older generation are dropped, and delivery is not called at all.
                if (generation == client.generation) {
                    val error = (payload as Result<*>).exceptionOrNull()
                    // For a request without its own session, a 401 while the client holds a token
                    // locks the app instead of delivering the result; the same 401 with a session
                    // string is delivered.
                    if (session == null && client.token != null && error is RequestError && error.code == 401) {
                        client.listener?.lock("Your session expired. Unlock again.", notifyServer = false)
                    } else {
                        delivery(payload as Result<JSONObject>)
                    }
                }
            }
            1 -> {
                val controller = owner as RelayController
                val challenge = callback as UnlockContext
                val relayUrl = challenge.origin
                val client = controller.client
                // If the generation changed during the save, the token is not applied but is
                // handed to a BackgroundTask for this relay.
                if (generation != client.generation) {
                    RelayClient.executor.execute(
                        BackgroundTask(
                            relayUrl.toHttpUrl(),
                            session!!,
                            client,
                            0,
                        ),
                    )
                } else if ((payload as Result<*>).exceptionOrNull() == null) {
                    // Here session is the token the kind 3 task passed on.
                    controller.applySession(session!!)
                } else {
                    // A failed save hands the token to a BackgroundTask the same way before the
                    // error is shown.
                    RelayClient.executor.execute(
                        BackgroundTask(
                            relayUrl.toHttpUrl(),
                            session!!,
                            client,
                            0,
                        ),
                    )
                    controller.fail("Could not save your API key securely. Please try again.")
                }
            }
            2 -> {
                val controller = owner as RelayController
                val relayUrl = session!!
                val linkCode = payload as String
                val callback = callback as UnlockCallback
                // Load errors are caught as a failed Result, so SavedKeyPost receives an outcome
                // either way.
                val derived = runCatching { controller.agentKeyVault.load(relayUrl) }
                controller.mainHandler.post(
                    SavedKeyPost(
                        generation = generation,
                        owner = controller,
                        result = derived,
                        relayUrl = relayUrl,
                        linkCode = linkCode,
                        callback = callback,
                    ),
                )
            }

            else -> {
                val controller = owner as RelayController
                val challenge = payload as UnlockContext
                val relayUrl = challenge.origin
                val token = callback as String
                val delivery = runCatching {
                    controller.agentKeyVault.save(relayUrl, session!!)
                    // commit() writes synchronously and returns false on failure, which is turned
                    // into an exception so kind 1 reports it. The address is written only after
                    // the key is saved.
                    if (!controller.prefs.edit().putString("relay_url", relayUrl).commit()) {
                        throw IllegalStateException("Could not save the relay address.")
                    }
                }
                // The same generation is passed on, so kind 1 can detect a change made while
                // saving.
                controller.mainHandler.post(
                    RelayCallbackTask(
                        generation,
                        controller,
                        token,
                        challenge,
                        delivery,
                    ),
                )
            }
        }
    }
}
