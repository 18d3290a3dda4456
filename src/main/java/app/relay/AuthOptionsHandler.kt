/*
 * Handles the result of an auth options request. On success it records whether a pending link code
 * led to registration and passes the options onward; on failure the controller handles the error.
 */
package app.relay

import org.json.JSONObject

class AuthOptionsHandler(
    val model: RelayController,
    val pendingCode: String?,
    val continuation: ChallengeCallback,
    val signer: PublicKeyHolder,
    val requestEpoch: Long,
    val apiKey: String?
) : (Result<JSONObject>) -> Unit {
    override fun invoke(result: Result<JSONObject>) {
        val error = result.exceptionOrNull()
        if (error == null) {
            val options = result.getOrNull()
            // True only when a non-blank code was pending and the options' kind equals "register".
            model.linkCodeUsed = !pendingCode.isNullOrBlank() && options!!.optString("kind") == "register"
            continuation.invoke(signer, options, requestEpoch, apiKey)
        } else {
            model.handleUnlockError(error)
        }
    }
}
