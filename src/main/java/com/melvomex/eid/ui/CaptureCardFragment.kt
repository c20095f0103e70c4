/*
 * Base screen for one or two card photos, each named by an action key and stored as a file path in
 * CaptureViewModel. Each button either opens the gallery picker, which copies the image into
 * filesDir, or navigates to the camera screen with the action as its argument. show redraws the
 * thumbnails from the stored paths and enables Next only when every action has a path. Subclasses
 * decide in done where Next leads.
 */
package com.melvomex.eid.ui

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.melvomex.eid.R
import com.melvomex.eid.common.Config
import kotlinx.coroutines.launch
import java.io.File

/**
 * Card photos, one per action, each from CameraFragment or, with Config.mSelectImageFromGallery,
 * the gallery; the screen goes on once all are there and shown.
 */
abstract class CaptureCardFragment(private val actions: List<String>, private val labels: List<Int>) :
    StepFragment(R.layout.gss_eid_fragment_capture) {
    /**
     * A getter, so it always binds to the current viewModel; an action key missing from this map
     * makes the !! lookups below throw.
     */
    private val paths
        get() = mapOf("front" to viewModel::frontPhotoPath, "rear" to viewModel::rearPhotoPath, "identity" to viewModel::identityPhotoPath)
    /**
     * Set before launching the picker so its result knows which path to fill; empty until a button
     * is pressed.
     */
    private var picking = ""
    /**
     * Registered as a property initializer, since the Activity Result API requires registration
     * before the fragment is started.
     */
    private val gallery = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@registerForActivityResult
        // One file per action, for example gss_eid_front.jpg, so picking again overwrites the
        // earlier copy.
        val file = File(requireContext().filesDir, "gss_eid_$picking.jpg")
        requireContext().contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        paths[picking]!!.set(file.path)
        show()
    }

    abstract fun done()

    /**
     * Two slots only, so actions must have one or two entries, with one label each.
     */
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
        // Runs on every view creation, so paths already in the view model, such as one set while
        // the camera screen was open, are shown.
        show()
    }

    private fun show() {
        // A null path sets a null bitmap, clearing the slot.
        actions.forEachIndexed { i, action -> v<ImageView>(photos[i]).setImageBitmap(paths[action]!!.get()?.let(BitmapFactory::decodeFile)) }
        // With front set and rear still null, Next stays disabled.
        v<View>(R.id.gss_eid_next).isEnabled = actions.all { paths[it]!!.get() != null }
    }
}
