/*
 * Gates a signature on authentication and reports the outcome through one callback. Checks that
 * can fail up front, the licence and the saved user, pass their error to the callback before any
 * prompt. Otherwise a biometric prompt or the keyguard's confirm-credential activity decides the
 * result. The file-level counter gives each confirm-credential launch its own result-registry key.
 */
package com.melvomex.eid.common

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import android.content.Intent
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.melvomex.eid.model.User
import com.melvomex.eid.model.UserState
import com.orhanobut.hawk.Hawk
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Incremented for each keyguard launch, so overlapping requests register under different keys.
 */
private val signRequests = AtomicInteger()

/**
 * Authenticates the enrolled user before a signature: the licence when one is given, a registered
 * user with this phone number, then the user's confirmation on the device (biometric prompt, or
 * the keyguard's confirm-credential screen). The callback gets null on success, else the error.
 */
fun eidSign(
    phoneNumber: String, activity: FragmentActivity, fragment: Fragment?, license: String?,
    useBiometric: Boolean = false, callback: (Throwable?) -> Unit
) {
    try {
        Hawk.init(activity).build()
        if (license != null) {
            // keyIsValid verifies Config.apiKey against the package name; with a null licence the
            // check is skipped and any earlier apiKey stays.
            Config.apiKey = license
            if (!Config.keyIsValid(activity)) throw SecurityException("license is not correct")
        }
        val appUser = User()
        appUser.load()
        // Both must hold: a registered user whose saved phone number equals the one given;
        // otherwise the callback gets IOException.
        if (appUser.state != UserState.Registered || appUser.phoneNumber != phoneNumber) {
            throw IOException("User must be register")
        }
    } catch (e: Exception) {
        callback(e)
        return
    }
    if (useBiometric) {
        val authCallback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = callback(null)
            // Errors, the negative button among them, become SecurityException with the prompt's
            // message; a single failed attempt calls nothing, since onAuthenticationFailed is not
            // overridden.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) =
                callback(SecurityException(errString.toString()))
        }
        val executor = ContextCompat.getMainExecutor(activity)
        val prompt = if (fragment != null) BiometricPrompt(fragment, executor, authCallback)
        else BiometricPrompt(activity, executor, authCallback)
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder().setTitle("تایید هویت برای امضا").setNegativeButtonText("انصراف").build()
        )
        return
    }
    val keyguardMgr = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    val intent = keyguardMgr.createConfirmDeviceCredentialIntent("تایید هویت برای امضا", "")
    // The intent is null when no secure lock screen is set, hence this error.
    if (intent == null) {
        callback(SecurityException("Device must have pin or pattern"))
        return
    }
    lateinit var launcher: ActivityResultLauncher<Intent>
    // Registering on the activity's registry directly ties it to no lifecycle, so it must be
    // unregistered by hand, which the result callback does first.
    launcher = activity.activityResultRegistry.register(
        "gss_eid_sign_${signRequests.incrementAndGet()}", ActivityResultContracts.StartActivityForResult()
    ) { result ->
        launcher.unregister()
        // Any code other than RESULT_OK, such as RESULT_CANCELED, is reported as cancelled.
        callback(if (result.resultCode == Activity.RESULT_OK) null else SecurityException("authentication cancelled"))
    }
    launcher.launch(intent)
}
