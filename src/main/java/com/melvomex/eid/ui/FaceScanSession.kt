/*
 * Runs one face-scan session and reports its outcome on faceLiveData. start fetches a session
 * token from the API, stores it on the view model, and launches the SDK's session activity with a
 * processor that forwards each result to handleSessionResult. That handler uploads the captured
 * scan for a match check chosen by type and feeds upload progress back to the SDK. It then closes
 * the session, asks the SDK to retry, or publishes an error. The token must be stored before the
 * launch, because the launch reads it back from viewModel.session.
 */
package com.melvomex.eid.ui

import android.content.Context
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.facetec.sdk.FaceTecFaceScanProcessor
import com.facetec.sdk.FaceTecFaceScanResultCallback
import com.facetec.sdk.FaceTecSessionActivity
import com.facetec.sdk.FaceTecSessionResult
import com.facetec.sdk.FaceTecSessionStatus
import com.google.gson.Gson
import com.melvomex.eid.common.ProgressRequestBody
import com.melvomex.eid.common.Resource
import com.melvomex.eid.common.parsError
import com.melvomex.eid.model.Match3d2dRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.RequestBody

internal class FaceScanSession(
    private val viewModel: CaptureViewModel,
    private val context: Context,
    private val type: String,
) {
    suspend fun start() {
        try {
            //get session token
            viewModel.session = viewModel.apiService.getSessionToken()

            //process face scan session and result
            val faceTecFaceScanProcessor =
                FaceTecFaceScanProcessor { faceTecSessionResult: FaceTecSessionResult, faceTecFaceScanResultCallback: FaceTecFaceScanResultCallback ->
                    handleSessionResult(
                        viewModel,
                        type,
                        faceTecSessionResult,
                        faceTecFaceScanResultCallback
                    )
                }

            //start session
            FaceTecSessionActivity.createAndLaunchSession(
                context,
                faceTecFaceScanProcessor,
                viewModel.session!!.sessionToken
            )
        } catch (ex: retrofit2.HttpException) {
            ex.printStackTrace()
            // The server's error body is parsed for a message; when parsError yields null, the
            // posted error carries a null message.
            val parsError = parsError(ex.response()?.errorBody()?.string())
            viewModel.faceLiveData.postValue(Resource.Error(parsError?.message))
        } catch (ex: java.io.IOException) {
            ex.printStackTrace()
            viewModel.faceLiveData.postValue(Resource.Error("خطا در برقراری ارتباط با سرور"))
        } catch (ex: Exception) {
            ex.printStackTrace()
            viewModel.faceLiveData.postValue(Resource.Error(viewModel.defaultErrorMessage))
        }
    }

    companion object {
        /**
         * Receives each session result from the SDK. Any status other than a successful completion
         * cancels the SDK callback and posts an error with an empty message, without contacting
         * the server. A completed session starts the match upload on the main dispatcher, and the
         * SDK callback stays open until that upload ends with cancel or retry.
         */
        fun handleSessionResult(
            viewModel: CaptureViewModel,
            type: String,
            faceTecSessionResult: FaceTecSessionResult,
            faceTecFaceScanResultCallback: FaceTecFaceScanResultCallback,
        ) {
            //if session fails ...
            if (faceTecSessionResult.status != FaceTecSessionStatus.SESSION_COMPLETED_SUCCESSFULLY) {
                faceTecFaceScanResultCallback.cancel()
                viewModel.faceLiveData.postValue(Resource.Error(""))
                Log.d("eid", "session face fail")
                return
            }
            viewModel.viewModelScope.launch(Dispatchers.Main) {
                //match face
                try {
                    //prepare request data
                    val auditTrailImage = faceTecSessionResult.getAuditTrailCompressedBase64()[0]
                    // Only the first audit-trail image of each kind is sent. An empty array or a
                    // null value from the SDK throws here and lands in the generic catch, which
                    // posts the default message.
                    val lowQualityAuditTrailImage =
                        faceTecSessionResult.getLowQualityAuditTrailCompressedBase64()!![0]
                    val sessionId = faceTecSessionResult.getSessionId()!!
                    val faceCropImage = faceTecSessionResult.getFaceScanBase64()!!
                    val jsonMediaType = MediaType.parse("application/json; charset=utf-8")
                    val matchRequest = Match3d2dRequest(
                       auditTrailImage,
                       lowQualityAuditTrailImage,
                        sessionId,
                        faceCropImage
                    )

                    //prepare RequestBody instance
                    val jsonBody = RequestBody.create(
                        jsonMediaType,
                        Gson().toJson(matchRequest)
                    )
                    // Reports upload progress to the SDK, so 512 bytes written of 2048 gives 0.25.
                    val requestBody =
                        ProgressRequestBody(jsonBody, ProgressRequestBody.Listener { bytesWritten, contentLength ->
                            faceTecFaceScanResultCallback.uploadProgress(bytesWritten.toFloat() / contentLength)
                        })
                    //call retrofit client for 3d2d or 3d3d
                    if (type == "3d2d") {
                        // The match responses are ignored, so success means only that no exception
                        // was thrown. A type other than 3d2d or 3d3d sends nothing and still
                        // reaches the success branch.
                        viewModel.apiService.match3d2d(requestBody)
                    }
                    if (type == "3d3d") {
                        viewModel.apiService.match3d3d(requestBody)
                    }

                    //update state for observer
                    faceTecFaceScanResultCallback.cancel()
                    viewModel.faceLiveData.postValue(Resource.Success(""))
                } catch (ex: retrofit2.HttpException) {
                    ex.printStackTrace()
                    val parsError = parsError(ex.response()?.errorBody()?.string())

                    //retry session logic
                    if (parsError?.code == 5012) {
                        faceTecFaceScanResultCallback.retry()
                        return@launch
                    }

                    faceTecFaceScanResultCallback.cancel()
                    viewModel.faceLiveData.postValue(Resource.Error(parsError?.message))
                } catch (ex: java.io.IOException) {
                    ex.printStackTrace()
                    viewModel.faceLiveData.postValue(Resource.Error("خطا در برقراری ارتباط با سرور"))
                    faceTecFaceScanResultCallback.cancel()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    viewModel.faceLiveData.postValue(Resource.Error(viewModel.defaultErrorMessage))
                    faceTecFaceScanResultCallback.cancel()
                }
            }
        }
    }
}
