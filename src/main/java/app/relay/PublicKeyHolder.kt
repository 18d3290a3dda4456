/*
 * Keeps one Android Keystore EC signing key for each relay origin and checks relay challenges
 * before handing out a signer. publicKeyBase64 creates the key on first use and returns its
 * encoded public key. verifyChallenge checks a decoded challenge against this origin and key, then
 * returns a Signature initialised with the private key together with the raw bytes to sign. The
 * key requires user authentication, so the user must authenticate before that Signature can sign.
 */
package app.relay

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import app.nortera.relay.RelayUtil
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import org.json.JSONObject

class PublicKeyHolder(address: String) {
    /**
     * The normalised origin with no trailing slash; a challenge's origin must equal it exactly.
     */
    val origin = RelayUtil.trimTrailingSlash(RelayUtil.parseRelayUrl(address))
    /**
     * Derived from a hash of the origin, so each relay gets its own key and the same address
     * always maps back to it.
     */
    val keyAlias = "agent-remote-v1-" + RelayUtil.sha256Hex(origin)
    /**
     * load(null) must run before the Android keystore can be queried.
     */
    val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    fun publicKeyBase64(): String {
        // The key is generated only when missing, so repeated calls return the same public key
        // until the entry is deleted.
        if (!keyStore.containsAlias(keyAlias)) {
            val spec = KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true)
                .apply {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Compat.AutofillHelper.setAuthStrength(this)
                    } else {
                        // On older releases, -1 means authentication is required for every use of
                        // the key.
                        setUserAuthenticationValidityDurationSeconds(-1)
                    }
                }.build()
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
                initialize(spec)
            }.generateKeyPair()
        }
        val encoded = keyStore.getCertificate(keyAlias).publicKey.encoded
        // URL-safe, unpadded, single-line Base64; a challenge's credentialId must be the SHA-256
        // hex of exactly this string.
        return Base64.encodeToString(encoded, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
    }

    fun verifyChallenge(payload: String, challengeId: String): Pair<Signature, ByteArray> {
        val rawData = Base64.decode(payload, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
        // Payloads longer than 2048 decoded bytes are rejected before any parsing.
        require(rawData.size <= 2048) { "Invalid relay challenge." }
        val data = JSONObject(String(rawData))
        // All checks must pass, including a kind of register or authenticate and a nonce length
        // from 30 to 100 inclusive.
        require(
            data.getString("protocol") == "agent-remote/android-auth/v1" &&
                data.getString("origin") == origin &&
                data.getString("challengeId") == challengeId &&
                data.getString("credentialId") == RelayUtil.sha256Hex(publicKeyBase64()) &&
                data.getString("kind") in setOf("register", "authenticate") &&
                data.getString("nonce").length in 30..100,
        ) { "The challenge does not belong to this phone and relay." }
        // expiresAt must be 1 ms to 5 minutes ahead of the phone clock; for example, 120000 ms
        // ahead passes, while already past or 400000 ms ahead fails.
        require(data.getLong("expiresAt") - System.currentTimeMillis() in 1..300000) {
            "Unlock request expired. Check your phone's date and try again."
        }
        try {
            // initSign fails once biometric enrollment changes, because the key was built to be
            // invalidated by enrollment.
            val signature = Signature.getInstance("SHA256withECDSA").apply { initSign(keyStore.getKey(keyAlias, null) as PrivateKey) }
            return signature to rawData
        } catch (error: Exception) {
            // Walks the whole cause chain, so an invalidation wrapped inside another exception is
            // still found.
            val throwables = generateSequence<Throwable>(error) { it.cause }
            if (throwables.any { it is KeyPermanentlyInvalidatedException }) {
                // Deleting the dead entry makes the next publicKeyBase64 call generate a new key.
                keyStore.deleteEntry(keyAlias)
                throw KeyChangedError("Your phone’s biometric signing key changed. Reconnect this phone using a device-link code from your unlocked browser.")
            }
            // Any other failure is rethrown unchanged.
            throw error
        }
    }
}
