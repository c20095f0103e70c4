/*
 * Exercises the eID SDK end to end under Robolectric: a key-store provider and a local server are
 * started, a fragment activity with a secure keyguard hosts the calls, and enrol takes a user
 * through the flow before any signing. It then sets an AES key and round-trips text and a file,
 * reads the certificate, signs text, CMS and PDFs, both plain and with a visible signature, calls
 * CreateSignature directly, and logs out. The ask helper turns each callback into a value by
 * polling the main looper until the Reply is filled.
 */
package com.melvomex.eid

import android.app.*
import androidx.fragment.app.FragmentActivity
import com.melvomex.eid.common.*
import com.melvomex.eid.common.pdf.CreateSignature
import com.melvomex.eid.model.*
import com.melvomex.eid.sdk.*
import com.melvomex.eid.stubs.*
import com.tom_roush.pdfbox.pdmodel.*
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.security.KeyStore
import java.util.*

private const val PHONE = "09121234567"

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EidExample {
    /**
     * Collects whichever callback arrives into value: the signed text, "done" for success, or the
     * error itself; null means nothing has arrived yet.
     */
    private class Reply(var value: Any? = null) : OnResponse, OnFileResponse {
        override fun onSignedText(signedText: String) { value = signedText }
        override fun onSuccess() { value = "done" }
        override fun onError(throwable: Throwable) { value = throwable }
    }

    /**
     * Polls up to 999 rounds of a looper idle and a 9 ms sleep, about 9 s, and returns whatever
     * value holds then, null if no callback came.
     */
    private fun ask(job: (Reply) -> Unit) = Reply().also(job).apply { repeat(999) { if (value == null) { ShadowLooper.idleMainLooper(); Thread.sleep(9) } } }.value

    @Test
    fun run() {
        AndroidKeyStoreProvider.install()
        EidServer.start()
        val a = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        shadowOf(a.getSystemService(KeyguardManager::class.java)).apply { setIsKeyguardSecure(true); setIsDeviceSecure(true) }
        val (lic, text) = "licence" to "I agree"
        fun f(name: String) = File(a.filesDir, name)
        // Wrapped so that a thrown failure is printed instead of ending the test; enrol then does
        // the enrolment through the screens.
        runCatching { EidSDK.eidEnroll(a, PHONE, requestCode = 1, license = lic) }.onFailure { println("eidEnroll: $it") }
        enrol(a, EidServer, PHONE)
        println("getUser: ${EidSDK.getUser(a).run { "$state, level $levelEnroll" }}; isEnroll: ${EidSDK.isEnroll(a, PHONE)}")
        EidSDK.setEncKey(ByteArray(32) { 7 }) { println("setEncKey: $it") }
        val cipher = ask { r -> EidSDK.encryptCBC("a secret") { s, e -> r.value = s ?: e } }
        println("encryptCBC: $cipher; decryptCBC: ${ask { r -> EidSDK.decryptCBC("$cipher") { s, e -> r.value = s ?: e } }}")
        f("plain").writeText("a file")
        println("encryptCBC file: ${ask { EidSDK.encryptCBC(f("plain"), f("c"), it) }}; decryptCBC: ${ask { EidSDK.decryptCBC(f("c"), f("p"), it) }}, ${f("p").readText()}")
        println("getCertificate: ${(EidSDK.getCertificate() as java.security.cert.X509Certificate).run { "$subjectX500Principal by $issuerX500Principal" }}")
        println("eidSignText: " + ask {
            EidSDK.eidSignText(text, PHONE, a, callback = it)
            // Answers the confirm-credential screen that the signing call started with RESULT_OK,
            // as a user would, so the callback can complete.
            shadowOf(a).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, null) }
        })
        println("cmsEidSignText: ${ask { EidSDK.cmsEidSignText(text, PHONE, a, license = lic, callback = it) }}")
        println("  behind it, Pki.signCms: ${runBlocking { Pki.signCms("gss_eid", text) }}")
        com.tom_roush.pdfbox.android.PDFBoxResourceLoader.init(a)
        val (pdf, out) = f("in.pdf").apply { PDDocument().use { it.addPage(PDPage()); it.save(this) } } to f("out.pdf")
        val at = SignaturePosition(0, 350f, 80f, 200f, 80f)
        println("eidSignPdf: ${ask { EidSDK.eidSignPdf(pdf, out, PHONE, a, license = lic, callback = it) }}")
        println("eidSignWithVisualPdf: ${ask { EidSDK.eidSignWithVisualPdf(pdf, out, at, PHONE, a, license = lic, callback = it) }}")
        val signing = CreateSignature(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }, null)
        signing.setExternalSigning(false)
        // The first call signs without a visual; the second writes out.pdf again with a visible
        // signature image at the same position as the SDK call above.
        signing.signDetached(pdf, f("1.pdf"), Config.baseUrl + "timestamp")
        signing.signDetached(pdf, out, Config.baseUrl + "timestamp", f("gss_eid_signature.png"), at)
        println("  behind it, CreateSignature: ${f("1.pdf").length()} B, visible: ${out.length()} B")
        EidSDK.logOut(a)
        // getCertificate runs inside runCatching, so the printed key part is the exception it
        // threw after logOut, or null if it returned.
        println("logOut: user ${EidSDK.getUser(a).state}, key: ${runCatching { EidSDK.getCertificate() }.exceptionOrNull()}")
    }
}
