/*
 * Callback for signing text: the signed text, or the throwable that stopped it.
 */
package com.melvomex.eid.sdk

interface OnResponse {
    fun onSignedText(signedText: String)
    fun onError(throwable: Throwable)
}
