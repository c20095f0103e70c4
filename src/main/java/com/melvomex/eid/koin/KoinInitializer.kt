/*
 * Builds a Koin application from the network, UI and common modules and stores it in
 * KoinApplicationHolder. start must run before any KoinHolder resolves a dependency, because
 * getKoin throws while the holder is still null.
 */
package com.melvomex.eid.koin

import android.content.Context
import com.melvomex.eid.common.commonModule
import com.melvomex.eid.remote.networkModule
import com.melvomex.eid.ui.uiModule
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.logger.Level
import org.koin.dsl.koinApplication

internal object KoinInitializer {
    // Creates the isolated Koin application once; later calls keep the existing one.
    fun start(
        context: Context
    ) {
        if (KoinApplicationHolder.koinApplication == null) {
            KoinApplicationHolder.koinApplication = koinApplication {
                androidLogger(Level.ERROR)
                // Binds the given context so that module definitions can inject it.
                androidContext(context)
                modules(listOf(networkModule, uiModule, commonModule))
            }
        }
    }
}
