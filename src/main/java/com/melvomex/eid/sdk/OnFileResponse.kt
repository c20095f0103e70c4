/*
 * Callback for a file operation: success, or the throwable that stopped it.
 */
package com.melvomex.eid.sdk

interface OnFileResponse {
    fun onSuccess()
    fun onError(throwable: Throwable)
}
