package com.melvomex.eid.common

import org.spongycastle.operator.jcajce.JcaContentSignerBuilder
import org.spongycastle.pkcs.PKCS10CertificationRequest
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import java.security.KeyPair
import javax.security.auth.x500.X500Principal

object CsrHelper {
    /**
     * A PKCS#10 request for the pair's public key with subject CN=cn, signed SHA256withRSA by its
     * private key.
     */
    fun generateCSR(keyPair: KeyPair?, cn: String): PKCS10CertificationRequest {
        val pair = keyPair ?: throw IllegalStateException("no key pair: generateKeyPair or load first")
        val signer = JcaContentSignerBuilder("SHA256withRSA").build(pair.private)
        return JcaPKCS10CertificationRequestBuilder(X500Principal("CN=$cn"), pair.public).build(signer)
    }
}
