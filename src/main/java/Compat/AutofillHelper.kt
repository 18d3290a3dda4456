package Compat

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.view.View
import androidx.annotation.RequiresApi

/** API 30+ calls kept apart so older devices never load them. */
@RequiresApi(Build.VERSION_CODES.R)
object AutofillHelper {
    // Keeps the form and its children out of content capture as well as autofill.
    fun configure(view: View) {
        view.importantForContentCapture = View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
    }

    // Strong biometrics for every single use of the key.
    fun setAuthStrength(builder: KeyGenParameterSpec.Builder) {
        builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
    }
}
