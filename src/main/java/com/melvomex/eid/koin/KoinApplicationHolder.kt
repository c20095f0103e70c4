/*
 * Shared slot for the Koin application that KoinInitializer fills and KoinHolder reads.
 */
package com.melvomex.eid.koin

import org.koin.core.KoinApplication

internal object KoinApplicationHolder {
    @JvmStatic
    var koinApplication: KoinApplication? = null
}
