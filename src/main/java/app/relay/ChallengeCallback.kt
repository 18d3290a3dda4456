/*
 * Continues an unlock after AuthOptionsHandler passes on the relay's options. The signer checks
 * the payload, a strong-biometric prompt unlocks the signature, and BiometricCallback receives the
 * epoch, challenge and reply.
 */
package app.relay

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import app.nortera.MainActivity
import org.json.JSONObject

/**
 * Takes the relay's challenge: checks it belongs to this phone and relay, then asks for the
 * fingerprint that unlocks the signing key. Any failure goes to handleUnlockError.
 */
class ChallengeCallback(private val activity: MainActivity) : (PublicKeyHolder, JSONObject?, Long, String?) -> Unit {
    override fun invoke(signer: PublicKeyHolder, options: JSONObject?, requestEpoch: Long, apiKey: String?) {
        try {
            val reply = checkNotNull(options) { "The relay returned an invalid unlock challenge." }
            // getString throws if payload or challengeId is missing, and the catch below handles
            // it.
            val (signature, challenge) = signer.verifyChallenge(reply.getString("payload"), reply.getString("challengeId"))
            // The API key waits in pendingToken while the prompt is open.
            activity.pendingToken = apiKey
            val info = BiometricPrompt.PromptInfo.Builder()
                .setTitle("Unlock your relay")
                .setSubtitle(signer.origin)
                .setNegativeButtonText("Cancel")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build()
            // The CryptoObject ties the signature to this prompt, so the signature can be used
            // only after a strong biometric succeeds.
            BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), BiometricCallback(activity, requestEpoch, challenge, reply))
                .authenticate(info, BiometricPrompt.CryptoObject(signature))
        } catch (error: Exception) {
            activity.model.handleUnlockError(error)
        }
    }
}
