/*
 * Fetches the address for one postal code through the view model's API service and publishes it to
 * addressResult; HTTP, I/O and other failures each become an error resource with its own message.
 */
package com.melvomex.eid.ui

import com.melvomex.eid.common.Resource
import com.melvomex.eid.common.parsError

internal class AddressLoader(
    private val viewModel: CaptureViewModel,
    private val postalCode: String,
) {
    suspend fun load() {
        try {
            val addressResponse = viewModel.apiService.getAddress(postalCode)
            // Assigning value rather than posting means load must run on the main thread; the
            // failure paths post instead.
            viewModel.addressResult.value = Resource.Success(addressResponse)
        } catch (ex: retrofit2.HttpException) {
            ex.printStackTrace()
            val parsError = parsError(ex.response()?.errorBody()?.string())
            viewModel.addressResult.postValue(Resource.Error(parsError?.message))
        } catch (ex: java.io.IOException) {
            ex.printStackTrace()
            viewModel.addressResult.postValue(Resource.Error("خطا در برقراری ارتباط با سرور"))
        } catch (ex: Exception) {
            ex.printStackTrace()
            viewModel.addressResult.postValue(Resource.Error(viewModel.defaultErrorMessage))
        }
    }
}
