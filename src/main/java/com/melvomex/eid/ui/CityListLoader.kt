package com.melvomex.eid.ui

import com.melvomex.eid.common.Resource

/**
 * Loads the city list for cityId into viewModel.cities.
 */
internal class CityListLoader(
    private val viewModel: CaptureViewModel,
    private val cityId: Int,
) {
    suspend fun load() {
        // Loading is posted first, and every outcome below replaces it.
        viewModel.cities.postValue(Resource.Loading)
        try {
            val cities = viewModel.apiService.getCities(cityId)
            viewModel.cities.postValue(Resource.Success(cities))
        } catch (ex: retrofit2.HttpException) {
            ex.printStackTrace()
            // Failures carry the city id as text, not a server message.
            viewModel.cities.postValue(Resource.Error(cityId.toString()))
        } catch (ex: Throwable) {
            ex.printStackTrace()
            viewModel.cities.postValue(Resource.Error(cityId.toString()))
        }
    }
}
