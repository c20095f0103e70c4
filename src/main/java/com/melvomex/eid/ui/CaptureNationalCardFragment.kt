/*
 * Takes the national card's front and rear; Next moves on to the identity card screen without
 * reporting a level.
 */
package com.melvomex.eid.ui

import androidx.navigation.fragment.findNavController
import com.melvomex.eid.R

class CaptureNationalCardFragment :
    CaptureCardFragment(listOf("front", "rear"), listOf(R.string.gss_eid_front, R.string.gss_eid_rear)) {
    override fun done() = findNavController().navigate(R.id.gss_eid_captureidentitycardfragment)
}
