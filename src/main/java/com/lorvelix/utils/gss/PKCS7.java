/*
 * Builds a CMS (PKCS#7) SignedData structure over given bytes, using the private key and
 * certificate chain stored under alias "gss_eid" in AndroidKeyStore. The SpongyCastle CMS API does
 * the work. Callers run loadKeyStore, pass its result to setUpProvider to get a generator with one
 * signer and the chain, then pass the data and generator to signPKCS7.
 */
package com.lorvelix.utils.gss;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

 class PKCS7 {
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS_IN_KEYSTORE = "gss_eid";
    /**
     * Uses a SHA-256 digest with an RSA signature, so the stored key must be RSA.
     */
    private static final String ALGORITHM = "SHA256WithRSA";
    KeyStore loadKeyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance(ANDROID_KEY_STORE);
        ks.load(null);
        return ks;
    }

    CMSSignedDataGenerator setUpProvider(final KeyStore keystore)
            throws Exception {

        // If the alias has no chain, this is null and Arrays.asList throws a NullPointerException,
        // which GssModule.signPKCS7 turns into a rejection.
        final Certificate[] certs = keystore.getCertificateChain(KEY_ALIAS_IN_KEYSTORE);
        List certList = new ArrayList(Arrays.asList(certs));
        // The first certificate in the chain is the signer's own certificate; it is re-parsed as
        // ASN.1 so a holder can identify the signer.
        org.spongycastle.asn1.x509.Certificate cert = org.spongycastle.asn1.x509.Certificate.getInstance(certs[0].getEncoded());

        final org.spongycastle.operator.DigestCalculatorProvider digestProvider = new JcaDigestCalculatorProviderBuilder().build();
        final JcaSignerInfoGeneratorBuilder signerInfoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(digestProvider);
        final X509CertificateHolder certificateHolder = new X509CertificateHolder(cert);


        // The key is fetched with a null password.
        PrivateKey privateKey = (PrivateKey) keystore.getKey(KEY_ALIAS_IN_KEYSTORE, null);

        ContentSigner cs = new JcaContentSignerBuilder(ALGORITHM).build(privateKey);


        //add certification list
        JcaCertStore jcaCertStore = new JcaCertStore(certList);

        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();


        // Links the content signer to the signer certificate, so the output records which
        // certificate verifies it.
        generator.addSignerInfoGenerator(signerInfoGeneratorBuilder.build(cs, certificateHolder));
        // Embeds the whole chain in the output for verifiers.
        generator.addCertificates(jcaCertStore);


        return generator;
    }

    byte[] signPKCS7(final byte[] data,final CMSSignedDataGenerator generator)
            throws Exception {

        CMSProcessableByteArray cmsByteArray = new CMSProcessableByteArray(data);

        // Passing true encapsulates the data, so the result carries the content alongside the
        // signature rather than being detached.
        CMSSignedData signed = generator.generate(cmsByteArray,true);

        return signed.getEncoded();
    }
}
