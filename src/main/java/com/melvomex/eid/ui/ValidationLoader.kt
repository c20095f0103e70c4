/*
 * Sends a validation request and stores what the response returns before publishing it to
 * validationResult. The view model saves the shahkarToken and the request's udId, and the access
 * and refresh tokens go into Hawk under gss_eid_token.
 */
package com.melvomex.eid.ui

import com.melvomex.eid.common.Resource
import com.melvomex.eid.common.parsError
import com.melvomex.eid.model.ValidationRequest
import com.melvomex.eid.model.ValidationResponse
import com.orhanobut.hawk.Hawk

internal class ValidationLoader(
    private val viewModel: CaptureViewModel,
    private val request: ValidationRequest,
) {
    suspend fun validate() {
        try {
            val response = viewModel.apiService.validationV2(request)
            response.shahkarToken?.let { viewModel.saveShahkarToken(it) }
            viewModel.saveUdId(request.udId)
            if (response.accessToken != null) {
                // A response with an access token but a null refresh token throws here and ends in
                // the generic catch, after shahkarToken and udId were already saved.
                Hawk.put("gss_eid_token", ValidationResponse(response.accessToken!!,response.refreshToken!!))
            }
            // Success is published once the tokens are stored.
            viewModel.validationResult.value = Resource.Success(response)
        } catch (ex: retrofit2.HttpException) {
            ex.printStackTrace()
            val parsError = parsError(ex.response()?.errorBody()?.string())
            viewModel.validationResult.postValue(Resource.Error(parsError?.message))

        } catch (ex: java.io.IOException) {
            ex.printStackTrace()
            viewModel.validationResult.postValue(Resource.Error("خطا در برقراری ارتباط با سرور"))

        } catch (ex: Exception) {
            ex.printStackTrace()
            viewModel.validationResult.postValue(Resource.Error(viewModel.defaultErrorMessage))
        }
    }
}
