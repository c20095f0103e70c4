package com.melvomex.eid.common

import com.melvomex.eid.koin.EidKoinComponent
import com.melvomex.eid.remote.ApiService
import okhttp3.MediaType
import okhttp3.RequestBody
import org.koin.core.component.inject
import org.spongycastle.asn1.ASN1InputStream
import org.spongycastle.asn1.DEREncodableVector
import org.spongycastle.asn1.DERObjectIdentifier
import org.spongycastle.asn1.DERSet
import org.spongycastle.asn1.cms.Attribute
import org.spongycastle.asn1.cms.AttributeTable
import org.spongycastle.cms.CMSSignedData
import org.spongycastle.cms.SignerInformation
import org.spongycastle.cms.SignerInformationStore
import org.spongycastle.jce.provider.BouncyCastleProvider
import org.spongycastle.tsp.TSPAlgorithms
import org.spongycastle.tsp.TimeStampRequest
import org.spongycastle.tsp.TimeStampRequestGenerator
import org.spongycastle.tsp.TimeStampResponse
import org.spongycastle.tsp.TimeStampToken
import java.math.BigInteger
import java.security.MessageDigest
import java.security.Security

private suspend fun addTimestamp(
    signedData: CMSSignedData,
    nonce: BigInteger
): CMSSignedData {

    // Only the first signer gets a timestamp; this throws NoSuchElementException if the data has
    // no signer.
    val signers: MutableCollection<Any?> = signedData.signerInfos.signers
    val signer: SignerInformation = signers.iterator().next() as SignerInformation
    // The token stamps the signer's signature value, not the signed content.
    val signature: ByteArray = signer.signature
    val unsignedAttributes: AttributeTable = getTimeStampToken(signature, nonce)
        .let {
            // The !! throws if no token came back.
            val derObject = ASN1InputStream(it!!.encoded).readObject()
            val der = DERSet(derObject)
            // id-aa-signatureTimeStampToken
            Attribute(DERObjectIdentifier("1.2.840.113549.1.9.16.2.14"), der)
        }
        .let {
            // The new table holds only the timestamp attribute, so any unsigned attributes the
            // signer already had are dropped.
            val vec = DEREncodableVector()
            vec.add(it)
            AttributeTable(vec)
        }

    // Create SignerInformation
    val signerNew: SignerInformation = SignerInformation.replaceUnsignedAttributes(signer, unsignedAttributes)

    // The rebuilt store holds exactly one signer, the updated one.
    signers.clear()
    signers.add(signerNew)

    val signerStore: SignerInformationStore = SignerInformationStore(signers)
    return CMSSignedData.replaceSigners(signedData, signerStore)
}


suspend fun getTimeStampToken(myData:ByteArray, nonce:BigInteger): TimeStampToken? {

    val apiService: ApiService = object : EidKoinComponent {
        val value: ApiService by inject()
    }.value

    // Adding a provider that is already installed changes nothing, so repeated calls don't
    // register it twice.
    Security.addProvider(BouncyCastleProvider())
    val tspGen = TimeStampRequestGenerator()
    tspGen.setCertReq(true)
    val meda: MessageDigest = MessageDigest.getInstance("SHA256")

    meda.update(myData)
    val retArray = meda.digest()

    val request:TimeStampRequest = tspGen.generate(TSPAlgorithms.SHA256, retArray, nonce)
    val sendRequest: RequestBody = RequestBody.create(MediaType.parse("application/ocsp-request"), request.encoded)
    val response = apiService.timestamp(sendRequest)

    val tspResp = TimeStampResponse(response.byteStream())

    // Throws if the response does not match this request's digest, algorithm or nonce.
    tspResp.validate(request)
    return tspResp.timeStampToken
}
