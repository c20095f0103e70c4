package com.melvomex.eid.koin

import org.koin.core.Koin
import org.koin.core.component.KoinComponent

/**
 * getKoin throws if start has not yet run, because koinApplication is still null.
 */
interface KoinHolder : KoinComponent {
    // Resolves against the app's own isolated Koin instance rather than the global context.
    override fun getKoin(): Koin = KoinApplicationHolder.koinApplication?.koin!!
}
