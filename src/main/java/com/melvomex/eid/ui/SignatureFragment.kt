package com.melvomex.eid.ui

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import com.melvomex.eid.R
import com.melvomex.eid.model.User
import com.melvomex.eid.model.UserState
import com.melvomex.eid.sdk.EidSDK
import com.melvomex.eid.ui.view.silkysignature.SignaturePad
import java.io.File

/**
 * The handwritten signature, saved as filesDir/gss_eid_signature.png for visible PDF signatures;
 * the user is Registered, at CA_LEVEL, once it is saved.
 */
class SignatureFragment : StepFragment(R.layout.gss_eid_fragment_signature) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val pad = v<SignaturePad>(R.id.gss_eid_pad)
        click(R.id.gss_eid_clear) { pad.clear() }
        click(R.id.gss_eid_next) {
            File(requireContext().filesDir, "gss_eid_signature.png").outputStream()
                .use { pad.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            User().apply { load(); state = UserState.Registered; levelEnroll = EidSDK.CA_LEVEL }.save()
            flow.finishOk()
        }
    }
}
