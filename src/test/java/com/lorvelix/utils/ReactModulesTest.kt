/*
 * Tests the React Native modules by calling them by name through HostActivity.call, which returns
 * a JsPromise whose value, code, message and resolved or rejected flags the tests assert on. Each
 * test begins with a fresh key store, host activity and Hawk storage, and tearDown removes the
 * "gss_eid" key entry, the stored data and Config.apiKey so that no state carries into the next
 * test. Credential prompts are answered by delivering an activity result to the confirm-credential
 * screen. The GssModule tests first put a key pair or a saved user in place, because that module
 * reads its answers from the key store and from the stored User.
 */
package com.lorvelix.utils

import android.app.Activity
import android.app.KeyguardManager
import android.os.Looper
import android.util.Base64
import com.facebook.react.bridge.ReadableMap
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
import java.security.KeyStore
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.spongycastle.cms.CMSSignedData
import org.spongycastle.cms.SignerInformation
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class ReactModulesTest {
    private lateinit var host: HostActivity
    private lateinit var keys: KeyStore

    @Before
    fun setUp() {
        // The provider has to be installed before KeyStore.getInstance("AndroidKeyStore"), because
        // a plain JVM has no key store of that type.
        AndroidKeyStoreProvider.install()
        keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        Hawk.init(host).build()
    }

    @After
    fun tearDown() {
        Hawk.deleteAll()
        keys.deleteEntry("gss_eid")
        // Config.apiKey is global, so it is cleared here to keep one test's setting out of the
        // others.
        com.melvomex.eid.common.Config.apiKey = null
    }

    /**
     * secure sets both the keyguard flag and the device flag. Without a lock,
     * checkDeviceCredentials rejects at once, as credentialsRejectWithoutALockOrWhenCancelled
     * shows.
     */
    private fun secure() = shadowOf(host.getSystemService(KeyguardManager::class.java)).run {
        setIsKeyguardSecure(true)
        setIsDeviceSecure(true)
    }

    // The user's answer on the confirm-credential screen.
    private fun answer(result: Int) = shadowOf(host).run { receiveResult(nextStartedActivityForResult.intent, result, null) }

    private fun settle(p: JsPromise): JsPromise {
        // Runs up to 300 rounds of idling plus a 10 ms sleep, about 3 s, and stops once the
        // promise has settled. It returns p either way, so a promise that never settled fails at
        // the caller's assertion.
        repeat(300) { if (!p.resolved && !p.rejected) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        return p
    }

    private fun makeKey() = runBlocking {
        // Serial number 10, with validity from now until 86,400,000 ms later, which is one day.
        Pki(host).generateKeyPair("gss_eid", "Ali", "09120000000", BigInteger.TEN, Date(), Date(System.currentTimeMillis() + 86400000))
        keys.getCertificate("gss_eid") as X509Certificate
    }

    private fun saveUser(traceId: String?) = User().apply {
        // Saving through User.save puts the user where the modules read it back with load.
        state = UserState.Registered; phoneNumber = "09120000000"; this.traceId = traceId; save()
    }

    @Test
    fun deviceInfoAnswersModelAndManufacturer() {
        ShadowBuild.setModel("Pixel 8")
        ShadowBuild.setManufacturer("Google")
        // Read straight after call without settle, so this relies on getInfo resolving before call
        // returns.
        val info = host.call("DeviceInfoModule", "getInfo").value as ReadableMap
        assertEquals("Pixel 8", info.getString("deviceName"))
        assertEquals("Google", info.getString("deviceMan"))
    }

    @Test
    fun credentialsResolveWhenTheUserConfirms() {
        secure()
        val p = host.call("CredentialModule", "checkDeviceCredentials")
        answer(Activity.RESULT_OK)
        assertEquals("OK", p.value)
    }

    @Test
    fun credentialsRejectWithoutALockOrWhenCancelled() {
        // Before secure() the device has no lock, so the call rejects without any prompt. After
        // secure(), a cancelled prompt gives a different code.
        assertEquals("deviceCredentialFailed", host.call("CredentialModule", "checkDeviceCredentials").code)
        secure()
        val p = host.call("CredentialModule", "checkDeviceCredentials")
        answer(Activity.RESULT_CANCELED)
        assertEquals("authenticationFailed", p.code)
    }

    @Test
    fun encryptionReachesTheServerBothWays() {
        // EccServer is built from the module's public key. The two assertions after it run the
        // round trip in each direction. Then "AAAA", which is not a ciphertext either side
        // produced, must reject.
        val server = EccServer(host.call("EncryptionModule", "getPublicKey").value as String)
        assertEquals("سلام dünya", server.decrypt(host.call("EncryptionModule", "encrypt", "سلام dünya").value as String))
        assertEquals("from server", host.call("EncryptionModule", "decrypt", server.encrypt("from server")).value)
        assertTrue(host.call("EncryptionModule", "decrypt", "AAAA").rejected)
    }

    @Test
    fun gssEnrollIsRefusedByTheLicenceCheck() {
        val p = host.call("GssModule", "enroll")
        // The licence check rejects with code "deviceSecurity".
        assertEquals("deviceSecurity" to "license is not correct", p.code to p.message)
        // A refused enrolment leaves no listener to report a later activity result.
        host.call("GssModule", "enroll")
        // After the second refused enroll, any activity result is delivered to the React context,
        // and it must emit no event.
        host.react.onActivityResult(host, 100, Activity.RESULT_CANCELED, null)
        assertTrue(host.react.events.isEmpty())
    }

    @Test
    fun gssAnswersFromTheKeyStore() {
        val cert = makeKey()
        assertEquals("true", host.call("GssModule", "certificateIsExist").value)
        assertEquals(Base64.encodeToString(cert.publicKey.encoded, Base64.NO_WRAP), host.call("GssModule", "getPublicKey").value)
        // signPKCS7 returns Base64 CMS that carries the signed text, and its single signer must
        // verify against the certificate from the key store.
        val cms = CMSSignedData(Base64.decode(host.call("GssModule", "signPKCS7", "متن").value as String, Base64.DEFAULT))
        assertEquals("متن", String(cms.signedContent.content as ByteArray))
        assertTrue((cms.signerInfos.signers.single() as SignerInformation).verify(JcaSimpleSignerInfoVerifierBuilder().build(cert)))
    }

    @Test
    fun gssRejectsWithoutAKeyAndLogOutWithATraceId() {
        assertEquals("noCertificate", host.call("GssModule", "certificateIsExist").code)
        assertTrue(host.call("GssModule", "getPublicKey").rejected)
        assertTrue(host.call("GssModule", "signPKCS7", "متن").rejected)
        saveUser("T-1")
        // With a saved traceId, logOut goes through the licence check and rejects. With a null
        // traceId, in gssLogOutClearsTheUserAndKey, it resolves "OK".
        assertTrue(host.call("GssModule", "logOut").message!!.endsWith("license is not correct"))
    }

    @Test
    fun gssSignAnswersAfterTheUserConfirms() {
        val cert = makeKey()
        saveUser("T-1")
        secure()
        val p = host.call("GssModule", "sign", "متن", "09120000000")
        answer(Activity.RESULT_OK)
        // sign resolves only after the confirmation and on a later looper turn, hence settle. Its
        // answer has the form "signature:traceId".
        val (signature, traceId) = (settle(p).value as String).split(":")
        assertEquals("T-1", traceId)
        // Verification uses the UTF-8 bytes of the text, the default for toByteArray.
        assertTrue(Signature.getInstance("SHA256withRSA").run {
            initVerify(cert); update("متن".toByteArray()); verify(Base64.decode(signature, Base64.DEFAULT))
        })
    }

    @Test
    fun gssGetUserAnswersThePhoneNumber() {
        saveUser(null)
        assertEquals("09120000000", (host.call("GssModule", "getUser").value as ReadableMap).getString("phoneNumber"))
    }

    @Test
    fun gssLogOutClearsTheUserAndKey() {
        makeKey()
        saveUser(null)
        assertEquals("OK", host.call("GssModule", "logOut").value)
        // A fresh User that loads after logOut has a null state, so the stored user is gone.
        assertEquals(null, User().apply { load() }.state)
        assertFalse(keys.containsAlias("gss_eid"))
    }
}
