/*
 * Verifies the phone number with a one-time code. Send asks the server for a code, and Next
 * validates it together with the device's ANDROID_ID. A successful validation stores the phone
 * number in User and reports SHAHKAR_LEVEL. Phone and national id are prefilled from the
 * activity's extras.
 */
package com.melvomex.eid.ui

import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.melvomex.eid.R
import com.melvomex.eid.model.SendOtpRequest
import com.melvomex.eid.model.User
import com.melvomex.eid.model.ValidationRequest
import com.melvomex.eid.sdk.EidSDK

class OtpFragment : StepFragment(R.layout.gss_eid_fragment_otp) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val extras = requireActivity().intent
        v<TextView>(R.id.gss_eid_phone).apply {
            text = extras.getStringExtra("phoneNumber")
            // The phone field is editable only when the action extra is editPhoneNumber.
            isEnabled = extras.getStringExtra("action") == "editPhoneNumber"
        }
        v<TextView>(R.id.gss_eid_national_id).text = extras.getStringExtra("nationalId")
        click(R.id.gss_eid_send) { viewModel.sendOtp(SendOtpRequest(text(R.id.gss_eid_phone), text(R.id.gss_eid_national_id))) }
        click(R.id.gss_eid_next) {
            // Sent as udId.
            val udId = Settings.Secure.getString(requireContext().contentResolver, Settings.Secure.ANDROID_ID)
            viewModel.validate(ValidationRequest(text(R.id.gss_eid_phone), text(R.id.gss_eid_code), udId))
        }
        follow(viewModel.otpResult) { v<TextView>(R.id.gss_eid_message).setText(R.string.gss_eid_code_sent) }
        follow(viewModel.validationResult) {
            // The number is read from the field when the result arrives, and loading first keeps
            // the other stored fields.
            User().apply { load(); phoneNumber = text(R.id.gss_eid_phone) }.save()
            flow.levelReached(EidSDK.SHAHKAR_LEVEL)
        }
    }
}
