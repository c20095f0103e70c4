/*
 * Manages an RSA key pair kept in the Android Keystore and produces signatures and certificate
 * requests with it. generateKeyPair, or load for the fixed "gss_eid" entry, sets the instance's
 * _keyPair, which createCsr then reads, and loadCertificate swaps the stored certificate for one
 * given as PEM text. The companion functions work by alias straight from the keystore: sign
 * returns a raw Base64 signature, and signCms builds a CMS message that addTimestamp extends with
 * a token from getTimeStampToken. The suspend members run their work inside GlobalScope.async on
 * Dispatchers.IO and await it, so any exception reaches the caller.
 */
package com.melvomex.eid.common

import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.StringWriter
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.Signature
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date
import java.util.Random
import javax.security.auth.x500.X500Principal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import org.spongycastle.cert.jcajce.JcaCertStore
import org.spongycastle.cms.CMSProcessableByteArray
import org.spongycastle.cms.CMSSignedDataGenerator
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.spongycastle.util.encoders.Base64
import org.spongycastle.util.io.pem.PemObject
import org.spongycastle.util.io.pem.PemWriter
import com.melvomex.eid.koin.KoinHolder
import com.melvomex.eid.remote.ApiService
import okhttp3.MediaType
import okhttp3.RequestBody
import org.koin.core.component.inject
import org.spongycastle.asn1.ASN1InputStream
import org.spongycastle.asn1.DEREncodableVector
import org.spongycastle.asn1.DERSet
import org.spongycastle.asn1.cms.Attribute
import org.spongycastle.asn1.cms.AttributeTable
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.spongycastle.cms.CMSSignedData
import org.spongycastle.cms.SignerInformation
import org.spongycastle.cms.SignerInformationStore
import org.spongycastle.jce.provider.BouncyCastleProvider
import org.spongycastle.tsp.TSPAlgorithms
import org.spongycastle.tsp.TimeStampRequest
import org.spongycastle.tsp.TimeStampRequestGenerator
import org.spongycastle.tsp.TimeStampResponse
import org.spongycastle.tsp.TimeStampToken
import java.security.MessageDigest
import java.security.Security

class Pki(private val _context: Context) {
    /**
     * Per-instance state that only generateKeyPair and load set; it stays null until one of them
     * has run on this instance.
     */
    private var _keyPair: KeyPair? = null

    /**
     * Passes _keyPair as it stands to CsrHelper and returns the encoded request as PEM text under
     * a CERTIFICATE REQUEST header.
     */
    suspend fun createCsr(cn: String) = GlobalScope.async(Dispatchers.IO) {
        val request = CsrHelper.generateCSR(_keyPair, cn)
        val pemObj = PemObject("CERTIFICATE REQUEST", request.encoded)
        val str = StringWriter()
        val pemWriter = PemWriter(str)
        pemWriter.writeObject(pemObj)
        // Closing the PemWriter flushes its buffer into the StringWriter; reading the string
        // before this could return incomplete or empty text.
        pemWriter.close()
        str.close()

        str.toString()
    }.await()

    /**
     * serialNo, startDate and endDate are declared nullable but forced with !!, so passing null
     * fails inside the async block and the exception is rethrown by await; returns true only on
     * success.
     */
    suspend fun generateKeyPair(alias: String, cn: String, phone: String, serialNo: BigInteger?, startDate: Date?, endDate: Date?) = GlobalScope.async(Dispatchers.IO) {
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
        val x500Name = X500Principal("CN=$cn, O=Android Authority")
        // On API 23 and later the key allows signing with SHA-256 and PKCS#1 padding, which
        // matches the SHA256withRSA used by sign and signCms; older devices use the Context-based
        // KeyPairGeneratorSpec instead.
        val parameterSpec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setKeySize(2048)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .setCertificateSerialNumber(serialNo!!)
                .setCertificateNotBefore(startDate!!)
                .setCertificateNotAfter(endDate!!)
                .setCertificateSubject(x500Name)
                .build()
        } else {
            KeyPairGeneratorSpec.Builder(_context)
                .setAlias(alias)
                .setSubject(x500Name)
                .setSerialNumber(serialNo!!)
                .setStartDate(startDate!!)
                .setEndDate(endDate!!)
                .setKeySize(2048)
                .build()
        }

        // The keystore stores the new private key under alias together with a self-signed
        // certificate built from the subject, serial number and dates above.
        kpg.initialize(parameterSpec)
        // The pair is also kept in memory so a later createCsr on this instance can use it.
        _keyPair = kpg.generateKeyPair()
        true
    }.await()

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, UnrecoverableEntryException::class, CertificateException::class)
    fun load() {
        // Reads only the fixed alias "gss_eid", whatever alias generateKeyPair was given; the cast
        // throws if that entry is missing.
        val ks = KeyStore.getInstance("AndroidKeyStore")
        // The Android Keystore must be loaded with null before any entry can be read.
        ks.load(null)
        val privateKeyEntry = ks.getEntry("gss_eid", null) as KeyStore.PrivateKeyEntry
        val privateKey = privateKeyEntry.privateKey
        val publicKey = ks.getCertificate("gss_eid").publicKey
        _keyPair = KeyPair(publicKey, privateKey)
    }

    suspend fun loadCertificate(alias: String, certificateContent: String) = GlobalScope.async(Dispatchers.IO) {
        // Strip the PEM armour and line breaks before decoding
        val certStr = certificateContent.replace(BEGIN_CERT.toRegex(), "").replace(END_CERT.toRegex(), "").replace(LINE_SEPARATOR!!, "")
        // Decodes the Base64 body left after the markers and the platform line separator have been
        // removed.
        val decoded = Base64.decode(certStr)
        val certFact = CertificateFactory.getInstance("X.509")
        val x509 = certFact.generateCertificate(ByteArrayInputStream(decoded)) as X509Certificate

        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        // Reuses the existing private key, so the cast fails if alias holds no key.
        val key = keyStore.getKey(alias, null) as PrivateKey
        // Rewrites the entry with a chain containing only the supplied certificate, replacing the
        // one stored when the key was made.
        keyStore.setKeyEntry(alias, key, null, arrayOf(x509))
        true
    }.await()

    companion object {
        const val BEGIN_CERT = "-----BEGIN CERTIFICATE-----"
        const val END_CERT = "-----END CERTIFICATE-----"
        // Nullable because System.getProperty can return null; it is forced with !! where it is
        // used.
        val LINE_SEPARATOR: String? = System.getProperty("line.separator")
        // Produces a bare PKCS#1 v1.5 signature over the UTF-8 bytes of message, Base64-encoded
        // with no CMS wrapping.
        suspend fun sign(alias: String, message: String) = GlobalScope.async(Dispatchers.IO) {
            // Get the private key directly from key store
            val ks = KeyStore.getInstance("AndroidKeyStore")
            ks.load(null)
            val privateKey = ks.getKey(alias, null) as PrivateKey

            // Sign the data with SHA256withRSA
            val signature = Signature.getInstance("SHA256withRSA")
            signature.initSign(privateKey)
            signature.update(message.toByteArray())
            val signatureBytes = signature.sign()

            Base64.toBase64String(signatureBytes)
        }.await()

        // Builds a CMS signed message that includes the content and the signer's certificate, then
        // adds a timestamp; it returns "base64:nonce", so a nonce of 42 gives text ending in
        // ":42".
        suspend fun signCms(alias: String, message: String) = GlobalScope.async(Dispatchers.IO) {
            // Get the private key directly from key store
            val ks = KeyStore.getInstance("AndroidKeyStore")
            ks.load(null)
            val privateKey = ks.getKey(alias, null) as PrivateKey
            val cert = ks.getCertificate(alias) as X509Certificate

            val certList = ArrayList<X509Certificate>()
            // cert for validating the signer
            certList.add(cert)

            // create the generator for creating a cms signed message
            val content = CMSProcessableByteArray(message.toByteArray())
            val certs = JcaCertStore(certList)
            val gen = CMSSignedDataGenerator()
            val signer = JcaContentSignerBuilder("SHA256withRSA").build(privateKey)
            val digestCalculatorProvider = JcaDigestCalculatorProviderBuilder().build()
            gen.addSignerInfoGenerator(JcaSignerInfoGeneratorBuilder(digestCalculatorProvider).build(signer, cert))
            gen.addCertificates(certs)

            // create the signed data object
            val signedData = gen.generate(content, true)
            // create the timestamped version
            val nonce = BigInteger(64, Random())
            val signedTimeStampedData = addTimestamp(signedData, nonce)
            Base64.toBase64String(signedTimeStampedData?.encoded) + ":" + nonce
        }.await()
    }
}

/**
 * Expects at least one signer and uses only the first, which for signCms is its single signer.
 */
private suspend fun addTimestamp(
    signedData: CMSSignedData,
    nonce: BigInteger
): CMSSignedData {

    val signers: MutableCollection<Any?> = signedData.signerInfos.signers
    val signer: SignerInformation = signers.iterator().next() as SignerInformation
    val signature: ByteArray = signer.signature
    // Timestamps the signature bytes rather than the content; it!! throws if no token came back.
    val unsignedAttributes: AttributeTable = getTimeStampToken(signature, nonce)
        .let {
            val derObject = ASN1InputStream(it!!.encoded).readObject()
            val der = DERSet(derObject)
            // Stored as an unsigned attribute, so adding it leaves the existing signature valid.
            Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, der)
        }
        .let {
            val vec = DEREncodableVector()
            vec.add(it)
            AttributeTable(vec)
        }

    // Create SignerInformation
    val signerNew: SignerInformation = SignerInformation.replaceUnsignedAttributes(signer, unsignedAttributes)

    // The signer collection is emptied and refilled so the new store holds only the updated
    // signer.
    signers.clear()
    signers.add(signerNew)

    val signerStore: SignerInformationStore = SignerInformationStore(signers)
    return CMSSignedData.replaceSigners(signedData, signerStore)
}


/**
 * Resolves ApiService through Koin and builds a timestamp request over the SHA-256 digest of data.
 */
suspend fun getTimeStampToken(data:ByteArray, nonce:BigInteger): TimeStampToken? {

    val apiService: ApiService = object : KoinHolder {
        val value: ApiService by inject()
    }.value

    // addProvider does nothing if the provider is already installed, so calling it on every
    // request is harmless.
    Security.addProvider(BouncyCastleProvider())
    val tspGen = TimeStampRequestGenerator()
    // Asks the server to include its certificate in the response.
    tspGen.setCertReq(true)
    val messageDigest: MessageDigest = MessageDigest.getInstance("SHA256")

    messageDigest.update(data)
    val digest = messageDigest.digest()

    val request:TimeStampRequest = tspGen.generate(TSPAlgorithms.SHA256, digest, nonce)
    val sendRequest: RequestBody = RequestBody.create(MediaType.parse("application/ocsp-request"), request.encoded)
    val response = apiService.timestamp(sendRequest)

    val tspResp = TimeStampResponse(response.byteStream())

    // validate throws if the response does not match this request, for example a different nonce
    // or digest.
    tspResp.validate(request)
    // May be null when the response carries no token; addTimestamp then fails on its !!.
    return tspResp.timeStampToken
}
