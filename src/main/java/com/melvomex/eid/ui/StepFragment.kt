/*
 * Base for each enrolment screen. It inflates the given layout, offers short helpers for views and
 * clicks, and ties a LiveData of Resource to the view's lifecycle. flow casts the host activity,
 * so these screens work only inside MainEidActivity.
 */
package com.melvomex.eid.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LiveData
import com.melvomex.eid.R
import com.melvomex.eid.base.BaseFragment
import com.melvomex.eid.common.Resource

/** A screen of the flow: its layout and the activity's view model. */
abstract class StepFragment(private val layout: Int) : BaseFragment() {
    protected val viewModel by injectViewModel(CaptureViewModel::class)
    /**
     * Throws ClassCastException if the fragment is hosted by any other activity.
     */
    protected val flow get() = requireActivity() as MainEidActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(layout, container, false)

    /**
     * requireView throws outside the view's lifetime, so these helpers are only valid between
     * onCreateView and onDestroyView.
     */
    protected fun <T : View> v(id: Int): T = requireView().findViewById(id)

    protected fun text(id: Int) = v<TextView>(id).text.toString()

    protected fun click(id: Int, action: () -> Unit) = v<View>(id).setOnClickListener { action() }

    /** Shows an error's message in gss_eid_message and hands a success's data on. */
    protected fun <T> follow(data: LiveData<Resource<T>>, onSuccess: (T) -> Unit) = data.observe(viewLifecycleOwner) {
        // Loading and Success clear the message; Error shows its message, or the default when that
        // is null.
        v<TextView>(R.id.gss_eid_message).text = (it as? Resource.Error)?.run { message ?: viewModel.defaultErrorMessage }
        if (it is Resource.Success) onSuccess(it.data)
    }
}
