package com.melvomex.eid.ui

import com.melvomex.eid.common.Resource

/**
 * Loads the city list of the state stateId into viewModel.cities.
 */
internal class CityListLoader(
    private val viewModel: CaptureViewModel,
    private val stateId: Int,
) {
    suspend fun load() {
        // Loading is posted first, and every outcome below replaces it.
        viewModel.cities.postValue(Resource.Loading)
        try {
            val cities = viewModel.apiService.getCities(stateId)
            viewModel.cities.postValue(Resource.Success(cities))
        } catch (ex: retrofit2.HttpException) {
            ex.printStackTrace()
            // Failures carry the state id as text, not a server message.
            viewModel.cities.postValue(Resource.Error(stateId.toString()))
        } catch (ex: Throwable) {
            ex.printStackTrace()
            viewModel.cities.postValue(Resource.Error(stateId.toString()))
        }
    }
}
