/*
 * Loads the list of states into viewModel.states, posting Loading before the request so observers
 * can show progress, then the list or an error.
 */
package com.melvomex.eid.ui

import com.melvomex.eid.common.Resource
import com.melvomex.eid.common.parsError

internal class StateListLoader(
    private val viewModel: CaptureViewModel,
) {
    suspend fun load() {
        viewModel.states.postValue(Resource.Loading)
        try {
            val states = viewModel.apiService.getStates()
            viewModel.states.postValue(Resource.Success(states))
        } catch (ex: retrofit2.HttpException) {
            ex.printStackTrace()
            val parsError = parsError(ex.response()?.errorBody()?.string())
            viewModel.states.postValue(Resource.Error(parsError?.message))
        } catch (ex: Throwable) {
            ex.printStackTrace()
            viewModel.states.postValue(Resource.Error(viewModel.defaultErrorMessage))
        }
    }
}
