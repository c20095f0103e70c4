/*
 * Holds the enrolment screens' shared server results and photo paths. Each load or send method
 * starts a coroutine in viewModelScope and hands this model to a helper object for the call.
 * Screens watch the LiveData fields through StepFragment.follow. The coroutines are cancelled when
 * the view model is cleared.
 */
package com.melvomex.eid.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melvomex.eid.common.Resource
import com.melvomex.eid.model.AddressResponse
import com.melvomex.eid.model.City
import com.melvomex.eid.model.LicenseTextResponse
import com.melvomex.eid.model.SendOtpRequest
import com.melvomex.eid.model.SessionResponse
import com.melvomex.eid.model.State
import com.melvomex.eid.model.ValidationRequest
import com.melvomex.eid.model.ValidationResponse
import com.melvomex.eid.remote.ApiService
import com.orhanobut.hawk.Hawk
import kotlinx.coroutines.launch
import org.koin.dsl.module

val uiModule = module {
    // factory, so each resolution builds a new instance, with ApiService taken from the Koin
    // graph.
    factory { CaptureViewModel(get()) }
}

/**
 * The enrolment flow's state, shared by its screens; each server call runs in viewModelScope.
 */
class CaptureViewModel(val apiService: ApiService) : ViewModel() {
    /**
     * Fallback text for errors that carry no message, used by follow and CertificateFragment.
     */
    val defaultErrorMessage = "خطایی رخ داد، دوباره تلاش کنید"

    val otpResult = MutableLiveData<Resource<Unit>>()
    val validationResult = MutableLiveData<Resource<ValidationResponse>>()
    val states = MutableLiveData<Resource<List<State>>>()
    val cities = MutableLiveData<Resource<List<City>>>()
    val addressResult = MutableLiveData<Resource<AddressResponse>>()
    /**
     * FaceFragment advances on any success, whatever the string holds.
     */
    val faceLiveData = MutableLiveData<Resource<String>>()

    var session: SessionResponse? = null
    var licenseText: LicenseTextResponse? = null
    /**
     * Null until a photo is picked or taken; CaptureCardFragment enables Next only once every path
     * it needs is non-null.
     */
    var frontPhotoPath: String? = null
    var rearPhotoPath: String? = null
    var identityPhotoPath: String? = null

    fun saveShahkarToken(token: String) {
        // Hawk must be initialized first, as MainEidActivity does in onCreate.
        Hawk.put("gss_eid_shahkar_token", token)
    }

    fun saveUdId(udId: String?) {
        Hawk.put("gss_eid_udid", udId)
    }

    /**
     * Each call starts its own coroutine, so pressing send twice sends two requests.
     */
    fun sendOtp(request: SendOtpRequest) = viewModelScope.launch { OtpSender(this@CaptureViewModel, request).send() }

    fun validate(request: ValidationRequest) = viewModelScope.launch { ValidationLoader(this@CaptureViewModel, request).validate() }

    fun loadStates() = viewModelScope.launch { StateListLoader(this@CaptureViewModel).load() }

    fun loadCities(stateId: Int) = viewModelScope.launch { CityListLoader(this@CaptureViewModel, stateId).load() }

    fun loadAddress(postalCode: String) = viewModelScope.launch { AddressLoader(this@CaptureViewModel, postalCode).load() }
}
