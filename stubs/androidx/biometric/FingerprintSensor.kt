// Stand-in for the phone's fingerprint sensor, a device. Under Robolectric BiometricPrompt.authenticate
// shows nothing and never answers; these calls answer the prompt the activity is showing, as a finger
// on the sensor (or a tap on Cancel) would: through the prompt's own view model, with its own CryptoObject.
// It sits in the library's package because the prompt's state is package-private there.
package androidx.biometric

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

object FingerprintSensor {
    private fun prompt(activity: FragmentActivity) = ViewModelProvider(activity).get(BiometricViewModel::class.java)

    // True while a prompt waits for a finger.
    fun isWaiting(activity: FragmentActivity) = prompt(activity).let { it.isPromptShowing && it.clientCallback != null }

    fun touch(activity: FragmentActivity) {
        val prompt = prompt(activity)
        prompt.setAuthenticationResult(BiometricPrompt.AuthenticationResult(prompt.cryptoObject, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
    }

    fun cancel(activity: FragmentActivity) {
        prompt(activity).setAuthenticationError(BiometricErrorData(BiometricPrompt.ERROR_USER_CANCELED, "Cancelled"))
    }
}
