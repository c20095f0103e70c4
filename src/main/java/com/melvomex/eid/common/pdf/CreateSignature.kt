package com.melvomex.eid.common.pdf

import com.melvomex.eid.model.SignaturePosition
import java.io.File
import java.security.KeyStore

class CreateSignature(private val keyStore: KeyStore, private val pin: CharArray?) {
    private var externalSigning = false

    fun setExternalSigning(externalSigning: Boolean) {
        this.externalSigning = externalSigning
    }

    fun signDetached(inFile: File, outFile: File, tsaUrl: String) {
        TODO()
    }

    fun signDetached(inFile: File, outFile: File, tsaUrl: String, imageFile: File, position: SignaturePosition) {
        TODO()
    }
}
