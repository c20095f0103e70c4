package com.melvomex.eid.base

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.melvomex.eid.koin.KoinHolder
import kotlin.reflect.KClass

/**
 * A fragment of the enrolment flow: its view models are the activity's, made by the SDK's Koin, so
 * the flow's screens share one.
 */
abstract class BaseFragment : Fragment(), KoinHolder {
    fun <T : ViewModel> injectViewModel(clazz: KClass<T>): Lazy<T> = lazy {
        ViewModelProvider(requireActivity(), object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <V : ViewModel> create(modelClass: Class<V>): V = getKoin().get<T>(clazz) as V
        })[clazz.java]
    }
}
