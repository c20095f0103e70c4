/*
 * Produces a signed copy of a PDF with the private key and certificate chain stored under one
 * alias in the given KeyStore. A public signDetached overload picks plain or visible options. The
 * private sign then loads the input, adds a PDSignature and writes an incremental save to outFile.
 * The CMS bytes come from sign(InputStream): PDFBox calls it back, or with external signing this
 * class calls it on the saved stream's content. The signer's signature value is sent to tsaUrl
 * through Koin's OkHttpClient, and the returned token is attached as an unsigned attribute.
 */
package com.melvomex.eid.common.pdf

import com.melvomex.eid.model.SignaturePosition
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.PDSignature
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner
import com.melvomex.eid.koin.KoinHolder
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.spongycastle.asn1.ASN1EncodableVector
import org.spongycastle.asn1.ASN1Primitive
import org.spongycastle.asn1.DERSet
import org.spongycastle.asn1.cms.Attribute
import org.spongycastle.asn1.cms.AttributeTable
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.spongycastle.cert.jcajce.JcaCertStore
import org.spongycastle.cms.CMSProcessableByteArray
import org.spongycastle.cms.CMSSignedData
import org.spongycastle.cms.CMSSignedDataGenerator
import org.spongycastle.cms.SignerInformation
import org.spongycastle.cms.SignerInformationStore
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.spongycastle.tsp.TSPAlgorithms
import org.spongycastle.tsp.TimeStampRequestGenerator
import org.spongycastle.tsp.TimeStampResponse
import org.spongycastle.tsp.TimeStampToken
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.math.BigInteger
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Calendar

/**
 * Signs a PDF with the key and certificate chain of "gss_eid": an incremental update holding a
 * detached CMS (adbe.pkcs7.detached) whose signer carries a time-stamp token from tsaUrl.
 */
class CreateSignature(private val keyStore: KeyStore, private val pin: CharArray?) : SignatureInterface {
    /**
     * When true, the document is saved for external signing and the CMS is set on the returned
     * stream; when false, PDFBox calls sign(InputStream) during saveIncremental. It must be set
     * before signDetached to affect that call.
     */
    private var externalSigning = false
    /**
     * Set at the start of each private sign call and read by timeStamp; being lateinit, reading it
     * before any signDetached throws UninitializedPropertyAccessException.
     */
    private lateinit var tsaUrl: String

    fun setExternalSigning(externalSigning: Boolean) {
        this.externalSigning = externalSigning
    }

    /**
     * An empty SignatureOptions, so the signature gets no visible appearance.
     */
    fun signDetached(inFile: File, outFile: File, tsaUrl: String) = sign(inFile, outFile, tsaUrl) { SignatureOptions() }

    /**
     * As above, with imageFile drawn as the signature's appearance in position's rectangle.
     */
    fun signDetached(inFile: File, outFile: File, tsaUrl: String, imageFile: File, position: SignaturePosition) =
        sign(inFile, outFile, tsaUrl) { doc ->
            val designer = imageFile.inputStream().use { PDVisibleSignDesigner(doc, it, position.page + 1) }
            // The designer measures y from the page's top.
            designer.xAxis(position.x).yAxis(designer.pageHeight - position.y - position.height)
                .width(position.width).height(position.height)
            // buildSignature has to run before the properties go into SignatureOptions, since it
            // builds the appearance from the designer configured above.
            val properties = PDVisibleSigProperties().visualSignEnabled(true).setPdVisibleSignature(designer)
            properties.buildSignature()
            // page is the 0-based index from SignaturePosition, while the designer was given page
            // + 1: position.page 0 gives designer page 1 and options page 0.
            SignatureOptions().apply { setVisualSignature(properties); page = position.page }
        }

    /**
     * options receives the loaded document so a visible appearance can be laid out on it; the
     * options object is closed by use once the save is done.
     */
    private fun sign(inFile: File, outFile: File, tsaUrl: String, options: (PDDocument) -> SignatureOptions) {
        this.tsaUrl = tsaUrl
        // outFile receives the original bytes followed by the appended signature revision; the
        // loaded document is closed afterwards.
        PDDocument.load(inFile).use { doc ->
            val signature = PDSignature()
            // With adbe.pkcs7.detached the CMS leaves out its content, so it is computed over the
            // byte ranges around the signature placeholder.
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE)
            signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED)
            // Device clock; the trusted time comes from the time-stamp token added in
            // sign(InputStream).
            signature.signDate = Calendar.getInstance()
            options(doc).use { opts ->
                outFile.outputStream().use { out ->
                    if (externalSigning) {
                        // No SignatureInterface is passed here, so the placeholder stays empty
                        // until setSignature below fills it.
                        doc.addSignature(signature, opts)
                        val external = doc.saveIncrementalForExternalSigning(out)
                        // content is the document's bytes outside the placeholder, and
                        // setSignature writes the CMS into the reserved gap.
                        external.setSignature(sign(external.content))
                    } else {
                        // Registers this object, so PDFBox calls sign(InputStream) during
                        // saveIncremental.
                        doc.addSignature(signature, this, opts)
                        doc.saveIncremental(out)
                    }
                }
            }
        }
    }

    /**
     * Builds a detached SHA256withRSA CMS over content, then rebuilds it with a time-stamp over
     * the signer's signature value. If the alias holds no key, getKey returns null and the cast
     * throws.
     */
    override fun sign(content: InputStream): ByteArray {
        val key = keyStore.getKey(ALIAS, pin) as PrivateKey
        // chain[0] is used as the signing certificate, so the key's own certificate must be first
        // in the stored chain.
        val chain = keyStore.getCertificateChain(ALIAS)
        val gen = CMSSignedDataGenerator()
        gen.addSignerInfoGenerator(
            JcaSignerInfoGeneratorBuilder(JcaDigestCalculatorProviderBuilder().build())
                .build(JcaContentSignerBuilder("SHA256withRSA").build(key), chain[0] as X509Certificate)
        )
        // The whole chain is embedded so a verifier can build the path from the CMS alone.
        gen.addCertificates(JcaCertStore(chain.toList()))
        // false: the content is only digested, not embedded, as the detached subfilter requires.
        val signed = gen.generate(CMSProcessableByteArray(content.readBytes()), false)
        // Exactly one signer info generator was added, so first() is that signer.
        val signer = signed.signerInfos.signers.first() as SignerInformation
        // The token covers the signature bytes rather than the document, showing the signature
        // existed at the token's time.
        val token = Attribute(
            PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
            DERSet(ASN1Primitive.fromByteArray(timeStamp(signer.signature).encoded))
        )
        // Unsigned attributes sit outside what the signature covers, so replacing them leaves the
        // signature valid.
        val stamped = SignerInformation.replaceUnsignedAttributes(signer, AttributeTable(ASN1EncodableVector().apply { add(token) }))
        // The generated CMSSignedData is not changed in place; replaceSigners returns a new one
        // holding the stamped signer, and its encoding goes into the PDF.
        return CMSSignedData.replaceSigners(signed, SignerInformationStore(listOf(stamped))).encoded
    }

    /**
     * An RFC 3161 token over the SHA-256 of data, checked against the request it answers. The
     * server's timestamp endpoint wants the user's access token: the SDK's client (Koin's, which
     * EidSDK starts) sends it, as for ApiService.timestamp.
     */
    private fun timeStamp(data: ByteArray): TimeStampToken {
        // setCertReq(true) asks the TSA to put its certificate in the token; the random 64-bit
        // nonce ties the reply to this request, which validate checks below.
        val request = TimeStampRequestGenerator().apply { setCertReq(true) }.generate(
            TSPAlgorithms.SHA256, MessageDigest.getInstance("SHA-256").digest(data), BigInteger(64, SecureRandom())
        )
        // The RFC 3161 query media type, with the DER-encoded request as body.
        val body = RequestBody.create(MediaType.parse("application/timestamp-query"), request.encoded)
        // The anonymous KoinHolder only reaches the global Koin container, which must be started
        // first. execute blocks, so signing must run off the main thread.
        object : KoinHolder {}.getKoin().get<OkHttpClient>().newCall(Request.Builder().url(tsaUrl).post(body).build()).execute().use {
            if (!it.isSuccessful) throw IOException("timestamp: HTTP ${it.code()}")
            val response = TimeStampResponse(it.body()!!.bytes())
            // Throws when the reply doesn't match the request, for example a different nonce or
            // message imprint.
            response.validate(request)
            // A refused request yields a response without a token; its status text goes into the
            // exception.
            return response.timeStampToken ?: throw IOException("timestamp refused: ${response.statusString}")
        }
    }

    private companion object {
        /**
         * The same alias CertificateFragment uses when it generates the key pair and loads the
         * issued certificate.
         */
        const val ALIAS = "gss_eid"
    }
}
