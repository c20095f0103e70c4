/*
 * Runs the face scan through LicenseInitializer, in 3d3d mode when the activity was opened for
 * faceAuthenticate and 3d2d otherwise. It reports ZOOMID_LEVEL once faceLiveData holds a success.
 */
package com.melvomex.eid.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.melvomex.eid.R
import com.melvomex.eid.sdk.EidSDK
import kotlinx.coroutines.launch

/** The face scan: 3d2d when enrolling, 3d3d for faceAuthenticate. */
class FaceFragment : StepFragment(R.layout.gss_eid_fragment_step) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        v<TextView>(R.id.gss_eid_title).setText(R.string.gss_eid_face)
        click(R.id.gss_eid_next) { start() }
        // Any success advances, whatever value it holds.
        follow(viewModel.faceLiveData) { flow.levelReached(EidSDK.ZOOMID_LEVEL) }
        start()
    }

    private fun start() = lifecycleScope.launch {
        // Next calls this again, so a failed scan can be retried.
        LicenseInitializer(viewModel, requireActivity(), if (flow.faceAuthenticate) "3d3d" else "3d2d").initialize()
    }
}
