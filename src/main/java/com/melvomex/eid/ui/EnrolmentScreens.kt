package com.melvomex.eid.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.melvomex.eid.R
import com.melvomex.eid.base.BaseFragment
import com.melvomex.eid.common.Config
import com.melvomex.eid.common.Pki
import com.melvomex.eid.common.Resource
import com.melvomex.eid.common.parsError
import com.melvomex.eid.model.CertificateRequest
import com.melvomex.eid.model.SendOtpRequest
import com.melvomex.eid.model.User
import com.melvomex.eid.model.UserState
import com.melvomex.eid.model.ValidationRequest
import com.melvomex.eid.sdk.EidSDK
import com.melvomex.eid.ui.view.silkysignature.SignaturePad
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.io.File
import java.math.BigInteger
import java.util.Date

/** A screen of the flow: its layout and the activity's view model. */
abstract class StepFragment(private val layout: Int) : BaseFragment() {
    protected val viewModel by injectViewModel(CaptureViewModel::class)
    protected val flow get() = requireActivity() as MainEidActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(layout, container, false)

    protected fun <T : View> v(id: Int): T = requireView().findViewById(id)

    protected fun text(id: Int) = v<TextView>(id).text.toString()

    protected fun click(id: Int, action: () -> Unit) = v<View>(id).setOnClickListener { action() }

    /** Shows an error's message in gss_eid_message and hands a success's data on. */
    protected fun <T> follow(data: LiveData<Resource<T>>, onSuccess: (T) -> Unit) = data.observe(viewLifecycleOwner) {
        v<TextView>(R.id.gss_eid_message).text = (it as? Resource.Error)?.run { message ?: viewModel.defaultErrorMessage }
        if (it is Resource.Success) onSuccess(it.data)
    }
}

class OtpFragment : StepFragment(R.layout.gss_eid_fragment_otp) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val extras = requireActivity().intent
        v<TextView>(R.id.gss_eid_phone).apply {
            text = extras.getStringExtra("phoneNumber")
            isEnabled = extras.getStringExtra("action") == "editPhoneNumber"
        }
        v<TextView>(R.id.gss_eid_national_id).text = extras.getStringExtra("nationalId")
        click(R.id.gss_eid_send) { viewModel.sendOtp(SendOtpRequest(text(R.id.gss_eid_phone), text(R.id.gss_eid_national_id))) }
        click(R.id.gss_eid_next) {
            val udId = Settings.Secure.getString(requireContext().contentResolver, Settings.Secure.ANDROID_ID)
            viewModel.validate(ValidationRequest(text(R.id.gss_eid_phone), text(R.id.gss_eid_code), udId))
        }
        follow(viewModel.otpResult) { v<TextView>(R.id.gss_eid_message).setText(R.string.gss_eid_code_sent) }
        follow(viewModel.validationResult) {
            User().apply { load(); phoneNumber = text(R.id.gss_eid_phone) }.save()
            flow.levelReached(EidSDK.SHAHKAR_LEVEL)
        }
    }
}

/** The address: a postal code looked up with autoAddress, else a state and one of its cities. */
class AddressFragment : StepFragment(R.layout.gss_eid_fragment_address) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val auto = requireActivity().intent.getBooleanExtra("autoAddress", false)
        val hidden = if (auto) listOf(R.id.gss_eid_states, R.id.gss_eid_cities) else listOf(R.id.gss_eid_postal_code, R.id.gss_eid_search)
        hidden.forEach { v<View>(it).visibility = View.GONE }
        val next = v<View>(R.id.gss_eid_next)
        next.isEnabled = false
        next.setOnClickListener { flow.levelReached(EidSDK.ELIGIBILITY_LEVEL) }
        if (auto) {
            click(R.id.gss_eid_search) { viewModel.loadAddress(text(R.id.gss_eid_postal_code)) }
            follow(viewModel.addressResult) {
                v<TextView>(R.id.gss_eid_message).text = listOfNotNull(it.state, it.city, it.address).joinToString("، ")
                next.isEnabled = true
            }
            return
        }
        val states = v<Spinner>(R.id.gss_eid_states)
        follow(viewModel.states) { list ->
            states.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, list.map { it.name })
            states.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    viewModel.loadCities(list[position].id)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
        follow(viewModel.cities) { list ->
            v<Spinner>(R.id.gss_eid_cities).adapter =
                ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, list.map { it.name })
            next.isEnabled = list.isNotEmpty()
        }
        viewModel.loadStates()
    }
}

/**
 * Card photos, one per action, each from CameraFragment or, with Config.mSelectImageFromGallery,
 * the gallery; the screen goes on once all are there and shown.
 */
abstract class CaptureCardFragment(private val actions: List<String>, private val labels: List<Int>) :
    StepFragment(R.layout.gss_eid_fragment_capture) {
    private val paths
        get() = mapOf("front" to viewModel::frontPhotoPath, "rear" to viewModel::rearPhotoPath, "identity" to viewModel::identityPhotoPath)
    private var picking = ""
    private val gallery = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@registerForActivityResult
        val file = File(requireContext().filesDir, "gss_eid_$picking.jpg")
        requireContext().contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        paths[picking]!!.set(file.path)
        show()
    }

    abstract fun done()

    private val photos = listOf(R.id.gss_eid_photo1, R.id.gss_eid_photo2)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val buttons = listOf(R.id.gss_eid_take1, R.id.gss_eid_take2)
        (actions.size until 2).forEach { v<View>(photos[it]).visibility = View.GONE; v<View>(buttons[it]).visibility = View.GONE }
        actions.forEachIndexed { i, action ->
            v<Button>(buttons[i]).setText(labels[i])
            click(buttons[i]) {
                picking = action
                if (Config.mSelectImageFromGallery) gallery.launch("image/*")
                else findNavController().navigate(R.id.gss_eid_camerafragment, bundleOf("action" to action))
            }
        }
        click(R.id.gss_eid_next) { done() }
        show()
    }

    private fun show() {
        actions.forEachIndexed { i, action -> v<ImageView>(photos[i]).setImageBitmap(paths[action]!!.get()?.let(BitmapFactory::decodeFile)) }
        v<View>(R.id.gss_eid_next).isEnabled = actions.all { paths[it]!!.get() != null }
    }
}

class CaptureNationalCardFragment :
    CaptureCardFragment(listOf("front", "rear"), listOf(R.string.gss_eid_front, R.string.gss_eid_rear)) {
    override fun done() = findNavController().navigate(R.id.gss_eid_captureidentitycardfragment)
}

class CaptureIdentityCardFragment : CaptureCardFragment(listOf("identity"), listOf(R.string.gss_eid_identity)) {
    override fun done() = flow.levelReached(EidSDK.IDENTITY_CARD_LEVEL)
}

/** The face scan: 3d2d when enrolling, 3d3d for faceAuthenticate. */
class FaceFragment : StepFragment(R.layout.gss_eid_fragment_step) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        v<TextView>(R.id.gss_eid_title).setText(R.string.gss_eid_face)
        click(R.id.gss_eid_next) { start() }
        follow(viewModel.faceLiveData) { flow.levelReached(EidSDK.ZOOMID_LEVEL) }
        start()
    }

    private fun start() = lifecycleScope.launch {
        LicenseInitializer(viewModel, requireActivity(), if (flow.faceAuthenticate) "3d3d" else "3d2d").initialize()
    }
}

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
            val cn = user.phoneNumber!!
            val now = System.currentTimeMillis()
            pki.generateKeyPair("gss_eid", cn, cn, BigInteger.valueOf(now), Date(now), Date(now + 2 * 365 * 86_400_000L))
            val issued = viewModel.apiService.certificate(CertificateRequest(pki.createCsr(cn)))
            pki.loadCertificate("gss_eid", issued.certificate)
            user.apply { state = UserState.Registered; traceId = issued.traceId }.save()
            flow.levelReached(EidSDK.CA_LEVEL)
        } catch (e: Exception) {
            e.printStackTrace()
            message.text = (e as? HttpException)?.let { parsError(it.response()?.errorBody()?.string())?.message }
                ?: viewModel.defaultErrorMessage
        }
    }
}

/** The handwritten signature, saved as filesDir/gss_eid_signature.png for visible PDF signatures. */
class SignatureFragment : StepFragment(R.layout.gss_eid_fragment_signature) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val pad = v<SignaturePad>(R.id.gss_eid_pad)
        click(R.id.gss_eid_clear) { pad.clear() }
        click(R.id.gss_eid_next) {
            File(requireContext().filesDir, "gss_eid_signature.png").outputStream()
                .use { pad.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            flow.finishOk()
        }
    }
}
