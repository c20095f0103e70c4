/*
 * Sends the given SendOtpRequest through the view model's API service and reports only whether it
 * went through. The response is discarded and success carries Unit; failures map to a server
 * message, a fixed connection message or the default message.
 */
package com.melvomex.eid.ui

import com.melvomex.eid.common.Resource
import com.melvomex.eid.common.parsError
import com.melvomex.eid.model.SendOtpRequest

internal class OtpSender(
    private val viewModel: CaptureViewModel,
    private val request: SendOtpRequest,
) {
    suspend fun send() {
        try {
            viewModel.apiService.sendOtp(request)
            // Setting value directly requires calling send on the main thread.
            viewModel.otpResult.value = Resource.Success(Unit)
        } catch (ex: retrofit2.HttpException) {
            ex.printStackTrace()
            val parsError = parsError(ex.response()?.errorBody()?.string())
            viewModel.otpResult.postValue(Resource.Error(parsError?.message))
        } catch (ex: java.io.IOException) {
            ex.printStackTrace()
            viewModel.otpResult.postValue(Resource.Error("خطا در برقراری ارتباط با سرور"))
        } catch (ex: Exception) {
            ex.printStackTrace()
            viewModel.otpResult.postValue(Resource.Error(viewModel.defaultErrorMessage))
        }
    }
}
