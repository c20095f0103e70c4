/*
 * Takes one identity photo; Next reports IDENTITY_CARD_LEVEL.
 */
package com.melvomex.eid.ui

import com.melvomex.eid.R
import com.melvomex.eid.sdk.EidSDK

class CaptureIdentityCardFragment : CaptureCardFragment(listOf("identity"), listOf(R.string.gss_eid_identity)) {
    override fun done() = flow.levelReached(EidSDK.IDENTITY_CARD_LEVEL)
}
