/*
 * Public entry point for identity enrollment, signing and symmetric encryption. Enrollment checks
 * the license and the stored user, then starts MainEidActivity for a result. Each signing call
 * first passes through eidSign for user verification and then uses the Android Keystore entry
 * "gss_eid". Calls that read User build Hawk first, because User.load reads from it. Signing paths
 * set the process default locale to US and restore it in finally. Success results are delivered on
 * the main dispatcher.
 */
package com.melvomex.eid.sdk

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.melvomex.eid.R
import com.melvomex.eid.common.Config
import com.melvomex.eid.common.CrypTools
import com.melvomex.eid.common.Pki
import com.melvomex.eid.common.eidSign
import com.melvomex.eid.common.pdf.CreateSignature
import com.melvomex.eid.koin.KoinInitializer
import com.melvomex.eid.model.RevokeRequest
import com.melvomex.eid.model.SignaturePosition
import com.melvomex.eid.model.User
import com.melvomex.eid.model.UserInfo
import com.melvomex.eid.model.UserState
import com.melvomex.eid.ui.MainEidActivity
import com.orhanobut.hawk.Hawk
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import java.io.File
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object EidSDK {

    /**
     * Enrollment levels in ascending order; eidEnroll compares the stored levelEnroll against
     * these numerically, so their relative order is what the guards rely on.
     */
    const val SHAHKAR_LEVEL = 1
    const val ELIGIBILITY_LEVEL = 2
    const val IDENTITY_CARD_LEVEL = 3
    const val ZOOMID_LEVEL = 4
    const val CA_LEVEL = 5

    @JvmStatic
    @JvmOverloads
    @Throws(IOException::class, SecurityException::class)
    fun eidEnroll(
        context: Context, phoneNumber: String? = null,
        nationalId: String? = null, requestCode: Int ,license: String ,enrollLevel: Int = CA_LEVEL,
        faceAuthenticate: Boolean = false, autoAddress: Boolean = false, vocalGuidance: Boolean = false,
        forceAllLevel: Boolean = false, selectImageFromGallery : Boolean = false, userInfo: UserInfo? = null,
        theme: Int? = R.style.gss_eid_theme) {
        Config.mSelectImageFromGallery = selectImageFromGallery
        // Hawk must be built before User.load below reads the stored user.
        Hawk.init(context).build()
        Config.apiKey = license
        // Validation happens right after apiKey is replaced with the given license; on failure it
        // throws before any stored state is read or any activity is started.
        if (!Config.keyIsValid(context)) {
            throw SecurityException("license is not correct")
        }
        val appUser = User()
        appUser.load()
        // The checks run in order: Registered without face authentication throws first. Then, for
        // example, stored level 5 with enrollLevel 4 throws, while stored level 3 with enrollLevel
        // 5 proceeds. With faceAuthenticate true, a stored level below ZOOMID_LEVEL (4) throws. A
        // null stored level passes all three checks.
        if (appUser.state == UserState.Registered && !faceAuthenticate) {
            throw IOException("User already registered ${appUser.levelEnroll} -> $enrollLevel")
        } else if (appUser.levelEnroll != null && appUser.levelEnroll!! >= enrollLevel && !faceAuthenticate) {
            throw IOException("User already registered ${appUser.levelEnroll} -> $enrollLevel")
        } else if (appUser.levelEnroll != null && appUser.levelEnroll!! < ZOOMID_LEVEL && faceAuthenticate) {
            throw IOException("User must be register")
        } else {
            // Enrollment is refused when the device has no secure lock screen, even after every
            // earlier check has passed.
            val keyguardMgr = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            if (!keyguardMgr.isKeyguardSecure) {
                throw SecurityException("Device must have pin or pattern")
            }
            // The context is later cast to Activity, so a non-Activity context fails with
            // ClassCastException; the outcome arrives in the caller's onActivityResult under
            // requestCode.
            val intent = Intent(context, MainEidActivity::class.java)
            // Only a null phoneNumber adds the "editPhoneNumber" action; the phoneNumber extra is
            // still written, as null.
            if (phoneNumber == null) intent.putExtra("action", "editPhoneNumber")
            intent.putExtra("theme", theme)
            intent.putExtra("phoneNumber", phoneNumber)
            intent.putExtra("nationalId", nationalId)
            intent.putExtra("enrollLevel", enrollLevel)
            intent.putExtra("faceAuthenticate", faceAuthenticate)
            intent.putExtra("autoAddress", autoAddress)
            intent.putExtra("vocalGuidance", vocalGuidance)
            intent.putExtra("userInfo", userInfo)
            intent.putExtra("forceAllLevel", forceAllLevel)
            (context as Activity).startActivityForResult(intent, requestCode)
        }

    }

    /**
     * Builds and loads a fresh User on each call; nothing is cached between calls.
     */
    @JvmStatic
    fun getUser(context: Context): User {
        Hawk.init(context).build()
        val appUser = User()
        appUser.load()
        return appUser
    }

    /**
     * Answers from locally stored state only and returns true just for UserState.Registered; no
     * network call is made.
     */
    @JvmStatic
    fun isEnroll(context: Context, phoneNumber: String): Boolean {
        Hawk.init(context).build()
        val appUser = User()
        appUser.load()
        return appUser.state == UserState.Registered
    }

    /**
     * Runs on GlobalScope with the Main dispatcher, so CrypTools works on the main thread and this
     * call returns before the result arrives; failures come back as the second argument and are
     * never thrown to the caller.
     */
    @JvmStatic
    fun encryptCBC(plainText: String, result: (String?, Throwable?) -> Unit) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                result.invoke(CrypTools.encryptCBC(plainText), null)
            } catch (e: Exception) {
                result.invoke(null, e)
            }
        }
    }

    /**
     * The file variant moves the CrypTools work to IO through withContext, then reports success or
     * the exception back on Main.
     */
    @JvmStatic
    fun encryptCBC(plainFile: File, cipheredFile: File, callback: OnFileResponse) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                withContext(Dispatchers.IO) { CrypTools.encryptCBC(plainFile, cipheredFile) }
                callback.onSuccess()
            } catch (e: Exception) {
                callback.onError(e)
            }
        }
    }

    /**
     * Mirrors the string encrypt: runs on Main and reports either the text or the exception.
     */
    @JvmStatic
    fun decryptCBC(cipherText: String, result: (String?, Throwable?) -> Unit) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                result.invoke(CrypTools.decryptCBC(cipherText), null)
            } catch (e: Exception) {
                result.invoke(null, e)
            }
        }
    }

    /**
     * Same IO-then-Main pattern as the file encrypt.
     */
    @JvmStatic
    fun decryptCBC(cipherFile: File, cipheredFile: File, callback: OnFileResponse) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                withContext(Dispatchers.IO) { CrypTools.decryptCBC(cipherFile, cipheredFile) }
                callback.onSuccess()
            } catch (e: Exception) {
                callback.onError(e)
            }
        }
    }

    /**
     * Synchronous pass-through; any exception propagates to the caller.
     */
    @JvmStatic
    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun getCertificate(): Certificate {
        return CrypTools.getCertificate()
    }

    /**
     * Only failures are reported; there is no success callback, so the caller gets no signal when
     * the key has been set.
     */
    @JvmStatic
    fun setEncKey(encKey: ByteArray, onError: (Throwable) -> Unit) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                CrypTools.setEncryptionKey(encKey)
            } catch (e: Exception) {
                onError.invoke(e)
            }
        }
    }

    @Deprecated(replaceWith =
    ReplaceWith("cmsEidSignText(text , phoneNumber ,context ,license ,callback )"),
        message = "")
    @JvmStatic
    @JvmOverloads
    @Throws(SecurityException::class)
    fun eidSignText(
        text: String, phoneNumber: String, context: FragmentActivity, fragment: Fragment? = null,
        useBiometric: Boolean? = false, callback: OnResponse) {
        val keyguardMgr = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (!keyguardMgr.isKeyguardSecure) throw SecurityException("Device must have pin or pattern")
        // Unlike the other signing calls, this passes null as the license to eidSign. Signing
        // starts only when eidSign reports a null error.
        eidSign(phoneNumber ,context ,fragment ,null , useBiometric = useBiometric!!) {
            if (it != null) {
                callback.onError(it)
            } else {
                GlobalScope.launch(Dispatchers.Main) {
                    try {
                        Hawk.init(context).build()
                        val appUser = User()
                        appUser.load()
                        // The result has the form "<signature>:<traceId>", so the stored traceId
                        // travels with the signature.
                        callback.onSignedText("${Pki.sign("gss_eid", text)}:${appUser.traceId}")
                    }catch (e:Exception){
                        callback.onError(e)
                    }
                }
            }
        } //end sign
    }

    @JvmStatic
    @JvmOverloads
    @Throws(SecurityException::class)
    fun cmsEidSignText(
        text: String,
        phoneNumber: String,
        context: FragmentActivity,
        fragment: Fragment? = null,
        license: String,
        useBiometric: Boolean? = false,
        callback: OnResponse
    ) {
        val keyguardMgr = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (!keyguardMgr.isKeyguardSecure) throw SecurityException("Device must have pin or pattern")
        eidSign(phoneNumber ,context ,fragment, license , useBiometric = useBiometric!!) {
            if (it != null) {
                callback.onError(it)
            } else {
                // The default locale is captured before switching to US so the finally block can
                // restore it, whether signing succeeds or fails.
                val defaultLocale = Locale.getDefault()
                GlobalScope.launch(Dispatchers.Main) {
                    try {
                        setLocale(Locale.US, context)
                        Hawk.init(context).build()
                        // Koin is started before signing, and the user is reloaded from Hawk on
                        // this path.
                        KoinInitializer.start(context)
                        val appUser = User()
                        appUser.load()
                        callback.onSignedText(Pki.signCms("gss_eid", text))
                    }catch (e:Exception){
                        callback.onError(e)
                    }finally {
                        setLocale(defaultLocale , context)
                    }
                }
            }
        } //end sign
    }

    @JvmStatic
    @JvmOverloads
    @Throws(SecurityException::class)
    fun eidSignPdf(
        inFile: File,
        outFile: File,
        phoneNumber: String,
        context: FragmentActivity,
        fragment: Fragment? = null,
        license: String,
        useBiometric: Boolean? = false,
        callback: OnFileResponse
    ) {
        // PDFBox resources are initialized before verification begins, so this setup runs even
        // when the user then cancels.
        PDFBoxResourceLoader.init(context)
        eidSign(phoneNumber ,context , fragment , license , useBiometric = useBiometric!! ) {
            if (it != null) {
                callback.onError(it)
            } else {
                val defaultLocale = Locale.getDefault()
                // File and keystore work runs on IO; each callback is posted back to Main through
                // its own launch.
                GlobalScope.launch(Dispatchers.IO) {
                    try {
                        setLocale(Locale.US , context)
                        KoinInitializer.start(context)
                        val ks = KeyStore.getInstance("AndroidKeyStore")
                        // Loading with a null parameter opens the Android Keystore without a
                        // password, the form that keystore expects.
                        ks.load(null)
                        val signing = CreateSignature(ks, null)
                        signing.setExternalSigning(false)
                        signing.signDetached(inFile, outFile, Config.baseUrl + "timestamp")
                        GlobalScope.launch(Dispatchers.Main) { callback.onSuccess() }
                    } catch (e: Exception) {
                        GlobalScope.launch(Dispatchers.Main) { callback.onError(e) }
                    }finally {
                        setLocale(defaultLocale , context)
                    }
                }
            }
        } //end sign
    }

    @JvmStatic
    @JvmOverloads
    @Throws(SecurityException::class)
    fun eidSignWithVisualPdf(
        inFile: File,
        outFile: File,
        signaturePosition: SignaturePosition,
        phoneNumber: String,
        context: FragmentActivity,
        fragment: Fragment? = null,
        license: String,
        useBiometric: Boolean? = false,
        callback: OnFileResponse
    ) {
        PDFBoxResourceLoader.init(context)
        eidSign(phoneNumber ,context ,fragment , license , useBiometric = useBiometric!!) {
            if (it != null) {
                callback.onError(it)
            } else {
                val defaultLocale = Locale.getDefault()
                GlobalScope.launch(Dispatchers.IO) {
                    try {
                        setLocale(Locale.US, context)
                        KoinInitializer.start(context)
                        val ks = KeyStore.getInstance("AndroidKeyStore")
                        ks.load(null)
                        val signing = CreateSignature(ks, null)
                        signing.setExternalSigning(false)
                        signing.signDetached(
                            inFile, outFile, Config.baseUrl + "timestamp"
                            , File(context.filesDir, "gss_eid_signature.png"), signaturePosition
                        )
                        GlobalScope.launch(Dispatchers.Main) { callback.onSuccess() }
                    } catch (e: Exception) {
                        GlobalScope.launch(Dispatchers.Main) { callback.onError(e) }
                    }finally {
                        setLocale(defaultLocale , context)
                    }
                }
            }
        } //end sign
    }

    @JvmStatic
    fun logOut(context: Context ,license: String? = null) {
        Hawk.init(context).build()
        val appUser = User()
        appUser.load()
        if (license != null && appUser.traceId != null){
            Config.apiKey = license
            // An invalid license throws here, before anything local is cleared.
            if (!Config.keyIsValid(context)) {
                throw SecurityException("license is not correct")
            }
            GlobalScope.launch {
                try {
                    KoinInitializer.start(context)
                    // A new holder is created for each logout; reading value resolves ApiService
                    // from Koin, which is why start is called on the line before.
                    val apiService = KoinApiServiceHolder().apiService.value
                    apiService.revoke(RevokeRequest(appUser.traceId))
                }catch (e:Exception){
                    // revoke failures are ignored; local logout proceeds regardless
                }
            }
        }
        // Removes the stored user and then deletes the "gss_eid" keystore entry, the same alias
        // the signing calls use.
        appUser.clear()
        KeyStore.getInstance("AndroidKeyStore").apply {
            load(null)
            deleteEntry("gss_eid")
        }
    }

    /**
     * Changes both the process default locale and the context's resource configuration. Any
     * exception is printed and swallowed, so callers in finally blocks never see it throw.
     */
    internal fun setLocale(locale: Locale ,context: Context) {
        try {
            Locale.setDefault(locale)
            val resources: Resources = context.resources
            val config: Configuration = resources.configuration
            config.locale = locale
            resources.updateConfiguration(config, resources.displayMetrics)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

}
