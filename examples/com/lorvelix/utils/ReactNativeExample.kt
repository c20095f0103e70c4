/*
 * Drives this library's React Native modules through a Robolectric host activity, calling each
 * bridge method by module and function name and printing how its promise settled. The local helper
 * js makes the call, optionally answers the lock-screen activity that the call started with a
 * result code, then idles the main looper until the promise resolves or rejects. The sequence
 * covers device info, the credential check before and after the keyguard is made secure, an ECC
 * round trip with a server object built from the module's public key, and the GSS signing and user
 * calls around a key pair and a saved registered user.
 */
package com.lorvelix.utils

import android.app.Activity
import android.app.KeyguardManager
import android.os.Looper
import com.lorvelix.utils.stubs.EccServer
import com.lorvelix.utils.stubs.HostActivity
import com.lorvelix.utils.stubs.JsPromise
import com.lorvelix.utils.stubs.ShadowArguments
import com.melvomex.eid.common.Pki
import com.melvomex.eid.model.User
import com.melvomex.eid.model.UserState
import com.melvomex.eid.stubs.AndroidKeyStoreProvider
import com.orhanobut.hawk.Hawk
import java.math.BigInteger
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class ReactNativeExample {
    @Test
    fun run() {
        AndroidKeyStoreProvider.install()
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        fun js(m: String, f: String, vararg args: Any, user: Int? = null): JsPromise {
            val p = host.call(m, f, *args)
            if (user != null) // the user answers the lock screen
                shadowOf(host).run { receiveResult(nextStartedActivityForResult.intent, user, null) }
            // Up to 300 rounds of a looper idle and a 10 ms sleep, about 3 s; a promise still
            // pending after that is printed and returned unsettled.
            repeat(300) { if (!p.resolved && !p.rejected) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
            println("$m.$f(${args.joinToString()}) -> $p")
            return p
        }
        js("DeviceInfoModule", "getInfo")
        js("CredentialModule", "checkDeviceCredentials")
        // Only from here on does the keyguard report a secure device, so the first credential
        // check runs with the shadow's default state.
        shadowOf(host.getSystemService(KeyguardManager::class.java)).run { setIsKeyguardSecure(true); setIsDeviceSecure(true) }
        js("CredentialModule", "checkDeviceCredentials", user = Activity.RESULT_OK)
        js("CredentialModule", "checkDeviceCredentials", user = Activity.RESULT_CANCELED)
        val server = EccServer(js("EncryptionModule", "getPublicKey").value as String)
        println("  the server reads: " + server.decrypt(js("EncryptionModule", "encrypt", "سلام").value as String))
        js("EncryptionModule", "decrypt", server.encrypt("hi from the server"))
        js("GssModule", "enroll")
        js("GssModule", "certificateIsExist")
        // Creates the key pair under alias gss_eid between the two certificateIsExist calls, so
        // their printed results can be compared.
        runBlocking { Pki(host).generateKeyPair("gss_eid", "Ali", "0912", BigInteger.TEN, Date(), Date(Date().time + 86400000)) }
        js("GssModule", "certificateIsExist")
        js("GssModule", "getPublicKey")
        js("GssModule", "signPKCS7", "متن")
        Hawk.init(host).build()
        User().apply { state = UserState.Registered; phoneNumber = "0912"; traceId = "T-1"; save() }
        js("GssModule", "sign", "متن", "0912", user = Activity.RESULT_OK)
        js("GssModule", "getUser")
        js("GssModule", "logOut")
        // Reloads the saved user and clears only its trace id, so the second logOut runs against a
        // registered user that has none.
        User().apply { load(); traceId = null; save() }
        js("GssModule", "logOut")
    }
}
