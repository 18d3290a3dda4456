/*
 * Finishes a biometric unlock. On success it signs the stored challenge bytes with the signature
 * from the prompt's crypto object, then passes the result and the pending token to the model for
 * verification. On error it reports a failure instead. Both paths first check that the client
 * generation and the pending challenge still carry the epoch captured when the prompt started.
 */
package app.relay

import androidx.biometric.BiometricPrompt
import app.nortera.MainActivity
import org.json.JSONObject

class BiometricCallback(
    private val activity: MainActivity,
    private val requestEpoch: Long,
    private val challenge: ByteArray,
    private val payload: JSONObject,
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        val model = activity.model
        // Ignore results for a connection or challenge that has since been replaced.
        if (model.client.generation != requestEpoch) return
        val pending = model.pendingChallenge
        if (pending?.epoch != requestEpoch) return
        val token = activity.pendingToken ?: return
        // The token is cleared before signing, so a failed attempt cannot reuse it.
        activity.pendingToken = null
        try {
            val signature = checkNotNull(result.cryptoObject?.signature) {
                "No biometric signing operation was returned."
            }
            signature.update(challenge)
            model.verifyChallenge(payload.getString("challengeId"), signature.sign(), token, requestEpoch)
        } catch (e: Exception) {
            activity.model.fail("Biometric key could not sign the challenge. Please try again.")
        }
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        val model = activity.model
        if (model.client.generation != requestEpoch) return
        if (model.pendingChallenge?.epoch != requestEpoch) return
        activity.pendingToken = null
        model.fail(if (errorCode == BiometricPrompt.ERROR_USER_CANCELED || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) "Unlock cancelled." else errString.toString())
    }
}
