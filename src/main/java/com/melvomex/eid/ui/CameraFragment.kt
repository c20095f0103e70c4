/*
 * Shows a camera preview for photographing one of three cards, chosen by the "action" argument:
 * "front", "rear" or "identity". That argument sets the title and overlay images. Capture works as
 * a chain: the button or a tap starts autofocus, a successful autofocus takes a snapshot, and
 * onPictureTaken writes the snapshot to a temp file. It then stores the file path on
 * CaptureViewModel and navigates to the matching capture screen. createImageFile sets photoPath as
 * a side effect, and the save callback reads it, so the file must be created before the callback
 * runs.
 */
package com.melvomex.eid.ui

import android.graphics.PointF
import android.graphics.RectF
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import com.melvomex.eid.R
import com.melvomex.eid.base.BaseFragment
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.gesture.Gesture
import com.otaliastudios.cameraview.gesture.GestureAction
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class CameraFragment : BaseFragment() {

    /**
     * createTempFile puts random characters between the prefix and the ".jpg" suffix, so two shots
     * taken in the same second still get distinct names. If getExternalFilesDir returns null, Java
     * uses the system temp directory instead.
     */
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir: File? =
            requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            "JPEG_${timeStamp}_", /* prefix */
            ".jpg", /* suffix */
            storageDir /* directory */
        ).apply {
            photoPath = absolutePath
        }
    }

    private val viewModel: CaptureViewModel by injectViewModel(CaptureViewModel::class)
    /**
     * photoPath is assigned only by createImageFile. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var photoPath: String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.gss_eid_fragment_camera, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Binding to the view lifecycle lets CameraView open and close the camera along with this
        // fragment's view.
        requireView().findViewById<CameraView>(R.id.camera).setLifecycleOwner(viewLifecycleOwner)

        // If the action is missing or not one of the three values, the layout's default title and
        // images stay as they are.
        if (arguments?.getString("action") == "front") {
            requireView().findViewById<TextView>(R.id.gss_eid_title).text =
                getString(R.string.gss_eid_front_national_card_capture_message)
            requireView().findViewById<ImageView>(R.id.gss_eid_img_avatar).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.gss_eid_img_barcod).visibility = View.GONE
        }
        if (arguments?.getString("action") == "rear") {
            requireView().findViewById<TextView>(R.id.gss_eid_title).text =
                getString(R.string.gss_eid_barcode_national_card_capture_message)
            requireView().findViewById<ImageView>(R.id.gss_eid_img_avatar).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.gss_eid_img_barcod).visibility = View.VISIBLE
        }

        if (arguments?.getString("action") == "identity") {
            requireView().findViewById<TextView>(R.id.gss_eid_title).text =
                getString(R.string.gss_eid_identity_card_capture_message)
            requireView().findViewById<ImageView>(R.id.gss_eid_img_avatar).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.gss_eid_img_barcod).visibility = View.GONE
        }

        requireView().findViewById<Button>(R.id.btnConfirm).setOnClickListener {
            // Focus on a small area around the centre of the preview
            val x = requireView().findViewById<CameraView>(R.id.camera).width / 2F
            val y = requireView().findViewById<CameraView>(R.id.camera).height / 2F
            // The focus box spans one fifth of the preview in each direction. For a 1080×1920
            // view: x=540 and y=960, sizeW=108 and sizeH=192, giving RectF(432, 768, 648, 1152).
            val sizeW = x / 5F
            val sizeH = y / 5F
            requireView().findViewById<CameraView>(R.id.camera)
                .startAutoFocus(RectF(x - sizeW, y - sizeH, x + sizeW, y + sizeH))
        }

        // A tap also starts autofocus, so it leads to the same onAutoFocusEnd handler as the
        // button.
        requireView().findViewById<CameraView>(R.id.camera).mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS)

        requireView().findViewById<CameraView>(R.id.camera).addCameraListener(object : CameraListener() {

            override fun onAutoFocusEnd(successful: Boolean, point: PointF) {
                super.onAutoFocusEnd(successful, point)
                // If focus fails, no picture is taken, and the user must press or tap again.
                if (successful) {
                    // A snapshot is taken from the preview stream, so its size follows the preview
                    // rather than the full sensor capture.
                    requireView().findViewById<CameraView>(R.id.camera).takePictureSnapshot()
                }
            }

            override fun onPictureTaken(result: PictureResult) {

                // createImageFile runs before toFile, so photoPath already holds this file's path
                // when the callback fires after the write.
                result.toFile(createImageFile()) {
                    // Front and rear each fill their own field; identity is handled below.
                    when {
                        arguments?.getString("action") == "front" -> {
                            viewModel.frontPhotoPath = photoPath
                        }
                        arguments?.getString("action") == "rear" -> {
                            viewModel.rearPhotoPath = photoPath
                        }
                    }

                    // Identity photos return to the identity-card screen. Every other action,
                    // including an unknown one, goes to the national-card screen.
                    if (arguments?.getString("action") == "identity") {
                        viewModel.identityPhotoPath = photoPath
                        findNavController().navigate(R.id.gss_eid_action_gss_eid_camerafragment_to_gss_eid_captureidentitycardfragment)
                    } else {
                        findNavController().navigate(R.id.gss_eid_action_gss_eid_camerafragment_to_gss_eid_capturenationalcardfragment)
                    }

                }
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
