/*
 * Resolves the Koin-registered ApiService lazily, on its first access.
 */
package com.melvomex.eid.sdk

import com.melvomex.eid.koin.KoinHolder
import com.melvomex.eid.remote.ApiService
import org.koin.core.component.inject

class KoinApiServiceHolder : KoinHolder {
    val apiService: Lazy<ApiService> = inject()
}
