/*
 * Koin module giving one shared Pki built on the Android context.
 */
package com.melvomex.eid.common

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val commonModule = module {
    single { Pki(androidContext()) }
}
