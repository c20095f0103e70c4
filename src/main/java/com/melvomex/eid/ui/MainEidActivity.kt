package com.melvomex.eid.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import com.melvomex.eid.R
import com.melvomex.eid.koin.KoinInitializer
import com.melvomex.eid.model.User
import com.melvomex.eid.sdk.EidSDK
import com.orhanobut.hawk.Hawk

/**
 * The enrolment flow, started by EidSDK.eidEnroll: a screen per level, from the one above the
 * user's stored level (the first with forceAllLevel) to enrollLevel; with faceAuthenticate only
 * the face scan. Backing out leaves RESULT_CANCELED.
 */
class MainEidActivity : AppCompatActivity() {
    val faceAuthenticate by lazy { intent.getBooleanExtra("faceAuthenticate", false) }
    private val nav by lazy {
        (supportFragmentManager.findFragmentById(R.id.gss_eid_nav_host) as NavHostFragment).navController
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        intent.getIntExtra("theme", 0).let { if (it != 0) setTheme(it) }
        super.onCreate(savedInstanceState)
        Hawk.init(this).build()
        KoinInitializer.start(applicationContext)
        setContentView(R.layout.gss_eid_activity_main)
        val stored = if (intent.getBooleanExtra("forceAllLevel", false)) 0 else User().apply { load() }.levelEnroll ?: 0
        nav.graph = nav.navInflater.inflate(R.navigation.gss_eid_nav_graph).apply {
            setStartDestination(if (faceAuthenticate) R.id.gss_eid_facefragment else LEVELS[stored])
        }
    }

    /**
     * Saves the level reached and opens the next, or ends the flow after enrollLevel; the
     * signature follows the certificate, and SignatureFragment saves CA_LEVEL once it is drawn.
     */
    fun levelReached(level: Int) {
        if (faceAuthenticate) return finishOk()
        if (level == EidSDK.CA_LEVEL) return open(R.id.gss_eid_signaturefragment)
        User().apply { load(); levelEnroll = level; save() }
        if (level >= intent.getIntExtra("enrollLevel", EidSDK.CA_LEVEL)) finishOk() else open(LEVELS[level])
    }

    // A level done is left for good: back from the next one ends the flow.
    private fun open(destination: Int) =
        nav.navigate(destination, null, NavOptions.Builder().setPopUpTo(nav.graph.id, true).build())

    fun finishOk() {
        setResult(RESULT_OK)
        finish()
    }

    private companion object {
        val LEVELS = intArrayOf(
            R.id.gss_eid_otpfragment, R.id.gss_eid_addressfragment, R.id.gss_eid_capturenationalcardfragment,
            R.id.gss_eid_facefragment, R.id.gss_eid_certificatefragment
        )
    }
}
