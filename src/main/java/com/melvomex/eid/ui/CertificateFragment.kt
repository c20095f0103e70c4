/*
 * Creates the device key pair under gss_eid, has the server certify it, and stores the result,
 * then reports CA_LEVEL. issue runs when the screen opens and again from Next as a retry. On
 * failure, the server's error message, or the default one, replaces the wait text.
 */
package com.melvomex.eid.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.melvomex.eid.R
import com.melvomex.eid.common.Pki
import com.melvomex.eid.common.parsError
import com.melvomex.eid.model.CertificateRequest
import com.melvomex.eid.model.User
import com.melvomex.eid.sdk.EidSDK
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.math.BigInteger
import java.util.Date

/** The key pair "gss_eid" and its certificate, issued by the server for the user's phone number. */
class CertificateFragment : StepFragment(R.layout.gss_eid_fragment_step) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        v<TextView>(R.id.gss_eid_title).setText(R.string.gss_eid_certificate)
        click(R.id.gss_eid_next) { issue() }
        issue()
    }

    private fun issue() = lifecycleScope.launch {
        val message = v<TextView>(R.id.gss_eid_message)
        message.setText(R.string.gss_eid_wait)
        try {
            val pki = getKoin().get<Pki>()
            val user = User().apply { load() }
            // Saved by OtpFragment; if it is missing, the NullPointerException is caught below and
            // shown as the default message.
            val cn = user.phoneNumber!!
            val now = System.currentTimeMillis()
            // The serial is the current time in milliseconds, and validity is 2 * 365 * 86,400,000
            // = 63,072,000,000 ms, about two years.
            pki.generateKeyPair("gss_eid", cn, cn, BigInteger.valueOf(now), Date(now), Date(now + 2 * 365 * 86_400_000L))
            val issued = viewModel.apiService.certificate(CertificateRequest(pki.createCsr(cn)))
            // Stored under the same alias CreateSignature reads its key and chain from.
            pki.loadCertificate("gss_eid", issued.certificate)
            user.apply { traceId = issued.traceId }.save()
            flow.levelReached(EidSDK.CA_LEVEL)
        } catch (e: Exception) {
            e.printStackTrace()
            // Only an HttpException can carry the server's message; any other failure, or an
            // unreadable body, shows the default.
            message.text = (e as? HttpException)?.let { parsError(it.response()?.errorBody()?.string())?.message }
                ?: viewModel.defaultErrorMessage
        }
    }
}
