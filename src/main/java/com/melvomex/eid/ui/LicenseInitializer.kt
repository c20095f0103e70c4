/*
 * Prepares the face SDK and then starts a face-scan session. initialize fetches the license text
 * once and caches it on the view model, decrypts it, and initializes the SDK in production mode
 * with keys from Config. The SDK's completion callback either launches FaceScanSession on the main
 * dispatcher or posts an error to faceLiveData.
 */
package com.melvomex.eid.ui

import android.content.Context
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.facetec.sdk.FaceTecSDK
import com.melvomex.eid.common.Config
import com.melvomex.eid.common.CrypTools
import com.melvomex.eid.common.Resource
import com.melvomex.eid.common.parsError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class LicenseInitializer(
    private val viewModel: CaptureViewModel,
    private val context: Context,
    private val type: String,
) {
    suspend fun initialize() {
        try {
            if (viewModel.licenseText == null) {
                viewModel.licenseText = viewModel.apiService.licenseText()
            }

            // Loading is posted only after the license text is available, so a failed fetch goes
            // straight to an error.
            viewModel.faceLiveData.postValue(Resource.Loading)
            val licenseText = CrypTools.decrypt(
                "LICENSE_DECRYPTION_KEY",
                viewModel.licenseText!!.licenseText!!
            )


            // The try block covers only the call that starts initialization. The outcome arrives
            // in onCompletion, where a failed initialization is posted directly and session errors
            // are handled inside FaceScanSession.
            FaceTecSDK.initializeInProductionMode(
                context,
                licenseText,
                Config.getDeviceLicenseKeyIdentifier(),
                Config.getPublicFaceMapEncryptionKey(),
                object : FaceTecSDK.InitializeCallback() {
                    override fun onCompletion(successful: Boolean) {
                        if (successful) {
                            Log.d("eid", "init face success")
                            viewModel.viewModelScope.launch(Dispatchers.Main) {
                                FaceScanSession(viewModel, context, type).start()
                            }
                        } else {
                            Log.d("eid", "init face fail")
                            viewModel.faceLiveData.postValue(Resource.Error("راه اندازی تشخیص چهره با خطا مواجه شد"))
                        }
                    }
                })

        } catch (ex: java.io.IOException) {
            ex.printStackTrace()
            viewModel.faceLiveData.postValue(Resource.Error("خطا در برقراری ارتباط با سرور"))
        } catch (ex: retrofit2.HttpException) {
            ex.printStackTrace()
            val parsError = parsError(ex.response()?.errorBody()?.string())
            viewModel.faceLiveData.postValue(Resource.Error(parsError?.message))
        } catch (ex: Exception) {
            ex.printStackTrace()
            viewModel.faceLiveData.postValue(Resource.Error(viewModel.defaultErrorMessage))
        }
    }
}
