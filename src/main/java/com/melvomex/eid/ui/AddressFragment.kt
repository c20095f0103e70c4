/*
 * Collects the address in one of two modes chosen by the activity's autoAddress extra, then
 * reports ELIGIBILITY_LEVEL. In postal-code mode, search asks the view model for an address and
 * the reply is shown as text. Otherwise, choosing in the state spinner loads that state's cities
 * into the second spinner. Next stays disabled until an address arrives or a non-empty city list
 * does.
 */
package com.melvomex.eid.ui

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import com.melvomex.eid.R
import com.melvomex.eid.sdk.EidSDK

/** The address: a postal code looked up with autoAddress, else a state and one of its cities. */
class AddressFragment : StepFragment(R.layout.gss_eid_fragment_address) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val auto = requireActivity().intent.getBooleanExtra("autoAddress", false)
        // Hides the other mode's widgets: autoAddress true hides both spinners, false hides the
        // postal code field and search button.
        val hidden = if (auto) listOf(R.id.gss_eid_states, R.id.gss_eid_cities) else listOf(R.id.gss_eid_postal_code, R.id.gss_eid_search)
        hidden.forEach { v<View>(it).visibility = View.GONE }
        val next = v<View>(R.id.gss_eid_next)
        next.isEnabled = false
        // Neither mode's choice is read here; Next only advances the flow.
        next.setOnClickListener { flow.levelReached(EidSDK.ELIGIBILITY_LEVEL) }
        if (auto) {
            click(R.id.gss_eid_search) { viewModel.loadAddress(text(R.id.gss_eid_postal_code)) }
            follow(viewModel.addressResult) {
                // Null parts are skipped: a state and city with no address shows only those two,
                // joined by the separator.
                v<TextView>(R.id.gss_eid_message).text = listOfNotNull(it.state, it.city, it.address).joinToString("، ")
                next.isEnabled = true
            }
            // Returns so the spinner observers and loadStates are not set up in postal-code mode.
            return
        }
        val states = v<Spinner>(R.id.gss_eid_states)
        follow(viewModel.states) { list ->
            states.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, list.map { it.name })
            // Once the adapter is set, the spinner reports its initial selection, so the first
            // state's cities load without a tap.
            states.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // list is the list this adapter was built from, so position indexes it
                    // directly.
                    viewModel.loadCities(list[position].id)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
        follow(viewModel.cities) { list ->
            v<Spinner>(R.id.gss_eid_cities).adapter =
                ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, list.map { it.name })
            // An empty city list keeps Next disabled.
            next.isEnabled = list.isNotEmpty()
        }
        viewModel.loadStates()
    }
}
