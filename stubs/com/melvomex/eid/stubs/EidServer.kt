// Stands in for the eID server (REST API, RFC 3161 timestamp authority, CA): a working replacement
// run in-process on loopback by MockWebServer.
package com.melvomex.eid.stubs

import com.google.gson.Gson
import com.melvomex.eid.common.Config
import com.melvomex.eid.common.ErrorResponse
import com.melvomex.eid.model.*
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.spongycastle.asn1.ASN1Encodable
import org.spongycastle.asn1.ASN1ObjectIdentifier
import org.spongycastle.asn1.oiw.OIWObjectIdentifiers
import org.spongycastle.asn1.x500.X500Name
import org.spongycastle.asn1.x509.*
import org.spongycastle.cert.X509v3CertificateBuilder
import org.spongycastle.cert.jcajce.JcaCertStore
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.spongycastle.pkcs.PKCS10CertificationRequest
import org.spongycastle.tsp.*
import org.spongycastle.util.io.pem.PemObject
import org.spongycastle.util.io.pem.PemReader
import org.spongycastle.util.io.pem.PemWriter
import java.io.StringReader
import java.io.StringWriter
import java.math.BigInteger
import java.net.InetAddress
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object EidServer {
    // The bearer token of the host app, which start() puts in Config.token for the OTP calls.
    private const val APP_TOKEN = "eid-stand-in-app"
    private const val LICENSE_KEY = "LICENSE_DECRYPTION_KEY"
    private const val LICENSE = "appId = com.melvomex.eid\nexpiryDate = 2030-01-01\nkey = 00112233445566778899"
    private val gson = Gson()
    private val random = SecureRandom()
    private var server: MockWebServer? = null
    private val otps = HashMap<String, String>()
    private val accessTokens = HashSet<String>()
    private val refreshTokens = HashSet<String>()
    private val sessions = HashSet<String>()
    private val revoked = ArrayList<String>()
    private var serial = 0L

    private val states = listOf(State(1, "تهران"), State(2, "اصفهان"), State(3, "فارس"))
    private val cities = mapOf(
        1 to listOf(City(11, "تهران"), City(12, "شمیرانات")),
        2 to listOf(City(21, "اصفهان"), City(22, "کاشان")),
        3 to listOf(City(31, "شیراز")),
    )
    private val addresses = listOf(
        AddressResponse("1411713111", "تهران", "تهران", "خیابان انقلاب، پلاک ۱۲"),
        AddressResponse("8173615411", "اصفهان", "اصفهان", "خیابان چهارباغ، پلاک ۵"),
    ).associateBy { it.postalCode }

    private val caKey = rsa()
    private val caName = X500Name("CN=eID Stand-in CA")
    val caCertificate = certificate(caName, caKey, Extension.basicConstraints, BasicConstraints(true))
    private val tsaKey = rsa()
    val tsaCertificate = certificate(X500Name("CN=eID Stand-in TSA"), tsaKey, Extension.extendedKeyUsage,
        ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
    private val tsa = JcaDigestCalculatorProviderBuilder().build().let { digests ->
        TimeStampResponseGenerator(TimeStampTokenGenerator(
            JcaSignerInfoGeneratorBuilder(digests).build(JcaContentSignerBuilder("SHA256withRSA").build(tsaKey.private), tsaCertificate),
            digests.get(AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)), ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"),
        ).apply { addCertificates(JcaCertStore(listOf(tsaCertificate))) }, TSPAlgorithms.ALLOWED)
    }

    /** Starts on loopback with fresh state; points Config.baseUrl (and Config.token) at it and returns the URL. */
    fun start(): String {
        shutdown()
        synchronized(this) {
            otps.clear()
            listOf(accessTokens, refreshTokens, sessions, revoked).forEach { it.clear() }
        }
        server = MockWebServer().apply { setDispatcher(routes); start(InetAddress.getLoopbackAddress(), 0) }
        Config.token = APP_TOKEN
        Config.baseUrl = server!!.url("/").toString()
        return Config.baseUrl
    }

    fun shutdown() {
        server?.shutdown()
        server = null
    }

    /** The one-time code last sent to the phone number, as the user reads it in the SMS. */
    @Synchronized
    fun otp(phoneNumber: String): String? = otps[phoneNumber]

    /** Ends every access token issued so far; the refresh tokens stay valid. */
    @Synchronized
    fun expireAccessTokens() = accessTokens.clear()

    val revokedTraceIds: List<String> @Synchronized get() = revoked.toList()

    private val routes = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@EidServer) {
            try {
                answer(request)
            } catch (e: Exception) {
                fail(400, "درخواست نامعتبر است")
            }
        }
    }

    private fun answer(r: RecordedRequest): MockResponse {
        val path = r.requestUrl.encodedPath().removePrefix("/")
        val bearer = r.getHeader("Authorization")?.trim()?.removePrefix("Bearer")?.trim()
        val unauthorized = fail(401, "توکن نامعتبر است، دوباره وارد شوید")
        when (path) {
            "send-otp", "validate-otp" -> if (bearer != APP_TOKEN) return unauthorized
            "users/self/new-access-token" -> return if (bearer in refreshTokens) ok(ValidationResponse(newAccessToken(), null)) else unauthorized
            else -> if (bearer !in accessTokens) return unauthorized
        }
        val p = path.split("/")
        return when {
            path == "send-otp" -> {
                val req = parse<SendOtpRequest>(r)
                if (!req.phoneNumber.matches(Regex("09\\d{9}"))) return fail(400, "شماره موبایل نامعتبر است")
                otps[req.phoneNumber] = "%06d".format(random.nextInt(1_000_000))
                ok(emptyMap<String, String>())
            }
            path == "validate-otp" -> {
                val req = parse<ValidationRequest>(r)
                if (otps[req.phoneNumber] == null || otps[req.phoneNumber] != req.otp) return fail(400, "کد تایید اشتباه است")
                otps.remove(req.phoneNumber)
                ok(ValidationResponse(newAccessToken(), token().also { refreshTokens += it }, token()))
            }
            path == "states" -> ok(states)
            p.size == 3 && p[0] == "states" && p[2] == "cities" -> cities[p[1].toIntOrNull()]?.let { ok(it) } ?: fail(404, "استان یافت نشد")
            p.size == 2 && p[0] == "addresses" -> addresses[p[1]]?.let { ok(it) } ?: fail(404, "کد پستی یافت نشد")
            path == "face/license" -> ok(LicenseTextResponse(encrypt(LICENSE_KEY, LICENSE)))
            path == "face/session-token" -> ok(SessionResponse(token().also { sessions += it }))
            path == "face/match-3d-2d" || path == "face/match-3d-3d" ->
                if (parse<Match3d2dRequest>(r).sessionId in sessions) ok(emptyMap<String, String>())
                else fail(400, "نشست تشخیص چهره معتبر نیست، دوباره تلاش کنید", 5012)
            path == "users/self/certificate" -> {
                val csr = PKCS10CertificationRequest(PemReader(StringReader(parse<CertificateRequest>(r).csr)).readPemObject().content)
                if (!csr.isSignatureValid(JcaContentVerifierProviderBuilder().build(csr.subjectPublicKeyInfo))) return fail(400, "درخواست گواهی نامعتبر است")
                val cert = certificate(csr.subject, csr.subjectPublicKeyInfo, Extension.keyUsage, KeyUsage(KeyUsage.digitalSignature or KeyUsage.nonRepudiation))
                ok(CertificateResponse(pem("CERTIFICATE", cert.encoded), token()))
            }
            path == "users/self/revoke" -> {
                revoked += parse<RevokeRequest>(r).traceId!!
                ok(emptyMap<String, String>())
            }
            path == "timestamp" -> MockResponse().setHeader("Content-Type", "application/timestamp-reply")
                .setBody(Buffer().write(tsa.generate(TimeStampRequest(r.body.readByteArray()), BigInteger.valueOf(++serial), Date()).encoded))
            else -> fail(404, "آدرس یافت نشد")
        }
    }

    private inline fun <reified T> parse(r: RecordedRequest): T = gson.fromJson(r.body.readUtf8(), T::class.java)

    private fun ok(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private fun fail(status: Int, message: String, code: Int = status) = ok(ErrorResponse(code, message)).setResponseCode(status)

    private fun token() = UUID.randomUUID().toString()

    private fun newAccessToken() = token().also { accessTokens += it }

    private fun rsa(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    private fun certificate(subject: X500Name, key: KeyPair, ext: ASN1ObjectIdentifier, value: ASN1Encodable) =
        certificate(subject, SubjectPublicKeyInfo.getInstance(key.public.encoded), ext, value)

    // Issued by the CA key (the CA's own certificate is self-signed), valid for a year, every extension critical.
    private fun certificate(subject: X500Name, key: SubjectPublicKeyInfo, ext: ASN1ObjectIdentifier, value: ASN1Encodable): X509Certificate {
        val now = System.currentTimeMillis()
        val builder = X509v3CertificateBuilder(caName, BigInteger(64, random), Date(now - 60_000), Date(now + 365L * 86_400_000), subject, key)
            .addExtension(ext, true, value)
        return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withRSA").build(caKey.private)))
    }

    // AES/CBC/PKCS5 under SHA-256 of the key string; Base64 of IV || ciphertext.
    private fun encrypt(key: String, text: String): String {
        val iv = ByteArray(16).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray()), "AES"), IvParameterSpec(iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(text.toByteArray()))
    }

    private fun pem(type: String, der: ByteArray) = StringWriter().also { w -> PemWriter(w).use { it.writeObject(PemObject(type, der)) } }.toString()
}
