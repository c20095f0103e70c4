package com.melvomex.eid.sdk

import android.app.Activity
import android.app.KeyguardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.melvomex.eid.common.Config
import com.melvomex.eid.common.Pki
import com.melvomex.eid.common.pdf.CreateSignature
import com.melvomex.eid.koin.KoinApplicationHolder
import com.melvomex.eid.koin.KoinInitializer
import com.melvomex.eid.model.*
import com.melvomex.eid.stubs.AndroidKeyStoreProvider
import com.melvomex.eid.stubs.EidServer
import com.orhanobut.hawk.Hawk
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.rendering.PDFRenderer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.spongycastle.cms.CMSProcessableByteArray
import org.spongycastle.cms.CMSSignedData
import org.spongycastle.cms.SignerInformation
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.spongycastle.tsp.TimeStampToken
import org.spongycastle.util.encoders.Base64
import java.io.File
import java.math.BigInteger
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Date
import java.util.Locale

/**
 * Tests the public EidSDK entry points against EidServer, with an AndroidKeyStore provider
 * installed, a secured keyguard and Hawk storage. enrol writes directly the key pair, token,
 * issued certificate and registered user that enrolment leaves, so later tests can sign, encrypt
 * and read the certificate. Callback answers are collected in a Reply, and ask idles the main
 * looper until one arrives. The PDF tests first check that EidSDK refuses a wrong licence, then
 * sign through CreateSignature directly and verify the byte range, the CMS signer and the
 * timestamp. tearDown removes the stored data, the key entry, the Koin graph and the server so
 * that each test starts unenrolled.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EidSDKTest {
    private val phone = "09121234567"
    private lateinit var activity: FragmentActivity

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        EidServer.start()
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The keyguard is secured for every test. signText turns it off and back on to see the
        // refusal.
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).apply { setIsKeyguardSecure(true); setIsDeviceSecure(true) }
        Hawk.init(activity).build()
    }

    @After
    fun tearDown() {
        Hawk.deleteAll()
        // A new key store instance is loaded here, because the class keeps no field for it.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("gss_eid")
        KoinApplicationHolder.koinApplication?.close()
        KoinApplicationHolder.koinApplication = null
        EidServer.shutdown()
    }

    // What enrolment leaves: key pair, access token, the CA's certificate, the registered user.
    private fun enrol() = runBlocking {
        val pki = Pki(activity)
        pki.generateKeyPair("gss_eid", "Test User", phone, BigInteger.TEN, Date(), Date(System.currentTimeMillis() + 86_400_000))
        KoinInitializer.start(activity)
        val api = KoinApiServiceHolder().apiService.value
        api.sendOtp(SendOtpRequest(phone, null))
        // The token is stored under the key the API client reads, so that the certificate call
        // which follows is authorised.
        Hawk.put("gss_eid_token", api.validationV2(ValidationRequest(phone, EidServer.otp(phone)!!, null)))
        val issued = api.certificate(CertificateRequest(pki.createCsr("Test User")))
        // The issued certificate is stored under "gss_eid". The certificate test verifies its
        // signature with the CA's public key.
        pki.loadCertificate("gss_eid", issued.certificate)
        // levelEnroll 5 is what userAndEnrolment expects. With the Registered state and the phone,
        // isEnroll answers true.
        User().apply { state = UserState.Registered; phoneNumber = phone; traceId = issued.traceId; levelEnroll = 5 }.save()
    }

    private class Reply : OnResponse, OnFileResponse {
        /**
         * Holds the signed text, Unit for a success, or the Throwable. ask treats any non-null
         * value as the answer.
         */
        var value: Any? = null
        override fun onSignedText(signedText: String) { value = signedText }
        override fun onSuccess() { value = Unit }
        override fun onError(throwable: Throwable) { value = throwable }
    }

    private fun ask(job: (Reply) -> Unit): Any {
        val reply = Reply().also(job)
        // Runs up to 1000 rounds of 10 ms, about 10 s. return it is a non-local return from ask
        // out of repeat's inline lambda.
        repeat(1000) { reply.value?.let { return it }; ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        throw AssertionError("no answer")
    }

    // Records the thread that last opened it, so a test sees where the file work ran.
    private class Opened(dir: File, name: String) : File(dir, name) {
        var by: Thread? = null
        /**
         * The last reader of the path wins. writeBytes at creation records the test's own thread,
         * which under Robolectric is the main looper's thread, so a later check passes only if the
         * SDK read the path again from another thread.
         */
        override fun getPath(): String = super.getPath().also { by = Thread.currentThread() }
    }

    private fun confirm(result: Int) = shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, result, null) }

    private fun cert() = EidSDK.getCertificate() as X509Certificate

    /**
     * A non-SecurityException answer fails here with a ClassCastException instead of an assertion
     * error.
     */
    private fun refused(job: (Reply) -> Unit) = assertEquals("license is not correct", (ask(job) as SecurityException).message)

    // The token stamps the signer's signature and validates with the server's TSA certificate.
    private fun timestamp(signer: SignerInformation): TimeStampToken {
        val attribute = signer.unsignedAttributes[PKCSObjectIdentifiers.id_aa_signatureTimeStampToken]
        // The first value of the attribute is parsed as the CMS SignedData that wraps the token.
        val token = TimeStampToken(CMSSignedData(attribute.attrValues.getObjectAt(0).toASN1Primitive().encoded))
        token.validate(JcaSimpleSignerInfoVerifierBuilder().build(EidServer.tsaCertificate))
        // The message imprint must equal the SHA-256 of this signer's signature bytes, which ties
        // the stamp to that signature.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signer.signature), token.timeStampInfo.messageImprintDigest)
        return token
    }

    @Test
    fun userAndEnrolment() {
        assertNull(EidSDK.getUser(activity).state)
        assertFalse(EidSDK.isEnroll(activity, phone))
        enrol()
        assertEquals(5, EidSDK.getUser(activity).levelEnroll)
        assertTrue(EidSDK.isEnroll(activity, phone))
    }

    @Test
    fun encryptionKeyAndText() {
        enrol()
        // The callback gets (result, error), and r.value takes whichever is non-null. Before
        // setEncKey, decryption answers IllegalStateException.
        assertTrue(ask { r -> EidSDK.decryptCBC("AAAA") { s, e -> r.value = s ?: e } } is IllegalStateException)
        // A 32-byte key holding 0 to 31. The error callback rethrows, so a failure to set the key
        // ends the test.
        EidSDK.setEncKey(ByteArray(32) { it.toByte() }) { throw it }
        val cipher = ask { r -> EidSDK.encryptCBC("سلام eID") { s, e -> r.value = s ?: e } } as String
        assertEquals("سلام eID", ask { r -> EidSDK.decryptCBC(cipher) { s, e -> r.value = s ?: e } })
        // 48 bytes that encryptCBC did not produce must be answered with an exception, not text.
        val foreign = Base64.toBase64String(ByteArray(48))
        assertTrue(ask { r -> EidSDK.decryptCBC(foreign) { s, e -> r.value = s ?: e } } is Exception)
    }

    @Test
    fun encryptionOfFiles() {
        enrol()
        // A 16-byte key, while the text test uses 32 bytes.
        EidSDK.setEncKey(ByteArray(16) { 7 }) { throw it }
        val plain = Opened(activity.filesDir, "plain").apply { writeBytes(ByteArray(100_000) { (it % 251).toByte() }) }
        val (ciphered, back) = File(activity.filesDir, "ciphered") to Opened(activity.filesDir, "back")
        assertEquals(Unit, ask { EidSDK.encryptCBC(plain, ciphered, it) })
        assertEquals(Unit, ask { EidSDK.decryptCBC(ciphered, back, it) })
        // Neither file was last opened on the main thread, so encryption and decryption read and
        // wrote them elsewhere.
        assertTrue(listOf(plain.by, back.by).none { it == Looper.getMainLooper().thread })
        assertArrayEquals(plain.readBytes(), back.readBytes())
    }

    @Test
    fun certificate() {
        enrol()
        // The subject carries the common name passed to createCsr in enrol.
        assertEquals("CN=Test User", cert().subjectX500Principal.name)
        cert().verify(EidServer.caCertificate.publicKey)
    }

    @Test
    fun signText() {
        val secure = shadowOf(activity.getSystemService(KeyguardManager::class.java))
        secure.setIsKeyguardSecure(false)
        // With the keyguard not secure, the refusal is thrown synchronously instead of being
        // passed to the callback.
        assertThrows(SecurityException::class.java) { EidSDK.eidSignText("x", phone, activity, callback = Reply()) }
        secure.setIsKeyguardSecure(true)
        // Before enrol there is no key or user, and the call answers an IOException.
        assertTrue(ask { EidSDK.eidSignText("x", phone, activity, callback = it) } is java.io.IOException)
        enrol()
        // confirm runs inside the job, right after the call opened the prompt. A cancelled prompt
        // is answered with SecurityException.
        assertTrue(ask { EidSDK.eidSignText("x", phone, activity, callback = it); confirm(Activity.RESULT_CANCELED) } is SecurityException)
        val signed = ask { EidSDK.eidSignText("متن", phone, activity, callback = it); confirm(Activity.RESULT_OK) } as String
        val (signature, traceId) = signed.split(":")
        assertEquals(EidSDK.getUser(activity).traceId, traceId)
        assertTrue(Signature.getInstance("SHA256withRSA").run { initVerify(cert()); update("متن".toByteArray()); verify(Base64.decode(signature)) })
    }

    @Test
    fun cmsSignText() {
        enrol()
        refused { EidSDK.cmsEidSignText("x", phone, activity, license = "licence", callback = it) }
        // signCms returns "cms:nonce". The nonce is compared with the one in the timestamp token.
        val (cms, nonce) = runBlocking { Pki.signCms("gss_eid", "متن") }.split(":")
        val data = CMSSignedData(Base64.decode(cms))
        assertEquals("متن", String(data.signedContent.content as ByteArray))
        val signer = data.signerInfos.signers.single() as SignerInformation
        assertTrue(signer.verify(JcaSimpleSignerInfoVerifierBuilder().build(cert())))
        assertEquals(BigInteger(nonce), timestamp(signer).timeStampInfo.nonce)
    }

    private fun pdf(): File {
        PDFBoxResourceLoader.init(activity)
        // A one-page blank PDF, saved so it can be signed.
        return File(activity.filesDir, "in.pdf").apply { PDDocument().use { it.addPage(PDPage()); it.save(this) } }
    }

    // As EidSDK's IO branch calls it.
    private fun sign(out: File, job: CreateSignature.(String) -> Unit) {
        EidSDK.setLocale(Locale.US, activity)
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The TSA URL is built from Config.baseUrl, the server enrol used. The null argument and
        // the disabled external signing match what the SDK passes.
        CreateSignature(ks, null).apply { setExternalSigning(false) }.job(Config.baseUrl + "timestamp")
    }

    // The one signature covers the file but its contents, verifies and holds a valid timestamp.
    private fun verify(file: File) = PDDocument.load(file).use { doc ->
        val bytes = file.readBytes()
        val sig = doc.signatureDictionaries.single()
        // byteRange is [start1, length1, start2, length2]. start2 + length2 equal to the file
        // length means the second signed range runs to the last byte.
        assertEquals(bytes.size, sig.byteRange[2] + sig.byteRange[3])
        // The signature is detached, so the CMS is rebuilt from the signed byte ranges together
        // with the stored contents.
        val signer = CMSSignedData(CMSProcessableByteArray(sig.getSignedContent(bytes)), sig.getContents(bytes))
            .signerInfos.signers.single() as SignerInformation
        assertTrue(signer.verify(JcaSimpleSignerInfoVerifierBuilder().build(cert())))
        timestamp(signer)
    }

    @Test
    fun signPdf() {
        enrol()
        val (input, out) = pdf() to File(activity.filesDir, "out.pdf")
        refused { EidSDK.eidSignPdf(input, out, phone, activity, license = "licence", callback = it) }
        sign(out) { signDetached(input, out, it) }
        verify(out)
    }

    @Test
    fun signVisualPdf() {
        enrol()
        val (input, out) = pdf() to File(activity.filesDir, "out.pdf")
        val position = SignaturePosition(0, 350f, 80f, 200f, 100f)
        refused { EidSDK.eidSignWithVisualPdf(input, out, position, phone, activity, license = "licence", callback = it) }
        val image = File(activity.filesDir, "gss_eid_signature.png")
        // Without the signature image, signing throws FileNotFoundException and leaves no output
        // file.
        assertThrows(java.io.FileNotFoundException::class.java) { sign(out) { signDetached(input, out, it, image, position) } }
        assertFalse(out.exists())
        val bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        // Paint with default settings fills the oval in opaque black on the transparent 200×100
        // bitmap.
        Canvas(bitmap).drawOval(10f, 10f, 190f, 90f, Paint())
        image.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        sign(out) { signDetached(input, out, it, image, position) }
        verify(out)
        PDDocument.load(out).use { doc ->
            val page = PDFRenderer(doc).renderImage(0)
            // Page y grows upwards, bitmap y downwards: the ink is at the oval's middle, not beside it.
            assertEquals(Color.BLACK, page.getPixel(450, page.height - 130))
            // A probe at the same height but x 300 must stay white.
            assertEquals(Color.WHITE, page.getPixel(300, page.height - 130))
        }
    }

    @Test
    fun logOut() {
        enrol()
        // A wrong licence throws, and enrolment is left in place.
        assertThrows(SecurityException::class.java) { EidSDK.logOut(activity, "licence") }
        assertTrue(EidSDK.isEnroll(activity, phone))
        EidSDK.logOut(activity)
        assertNull(EidSDK.getUser(activity).state)
        // After logOut the "gss_eid" entry is gone, so reading the certificate throws
        // KeyStoreException.
        assertThrows(java.security.KeyStoreException::class.java) { EidSDK.getCertificate() }
    }
}
