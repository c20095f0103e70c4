/*
 * Declares the eID server calls for Retrofit. The suspend methods are called from coroutines and
 * return the parsed body. A non-2xx status throws HttpException, whose error body
 * CertificateFragment reads through parsError. newAccessToken is the one blocking Call.
 */
package com.melvomex.eid.remote

import com.melvomex.eid.model.AddressResponse
import com.melvomex.eid.model.CertificateRequest
import com.melvomex.eid.model.CertificateResponse
import com.melvomex.eid.model.City
import com.melvomex.eid.model.LicenseTextResponse
import com.melvomex.eid.model.RevokeRequest
import com.melvomex.eid.model.SendOtpRequest
import com.melvomex.eid.model.SessionResponse
import com.melvomex.eid.model.State
import com.melvomex.eid.model.ValidationRequest
import com.melvomex.eid.model.ValidationResponse
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The eID server's REST API, relative to Config.getBaseUrl().
 */
interface ApiService {
    /**
     * Only success matters here; the body is returned raw and not parsed.
     */
    @POST("send-otp")
    suspend fun sendOtp(@Body request: SendOtpRequest): ResponseBody

    /**
     * Exchanges phone number, code and device id for an access and refresh token pair.
     */
    @POST("validate-otp")
    suspend fun validationV2(@Body request: ValidationRequest): ValidationResponse

    /**
     * A Call rather than suspend, so it can be executed synchronously outside a coroutine; the
     * refresh token is sent as the Authorization header.
     */
    @POST("users/self/new-access-token")
    fun newAccessToken(@Header("Authorization") refreshToken: String): Call<ValidationResponse>

    @GET("states")
    suspend fun getStates(): List<State>

    @GET("states/{id}/cities")
    suspend fun getCities(@Path("id") stateId: Int): List<City>

    @GET("addresses/{postalCode}")
    suspend fun getAddress(@Path("postalCode") postalCode: String): AddressResponse

    @GET("face/license")
    suspend fun licenseText(): LicenseTextResponse

    @POST("face/session-token")
    suspend fun getSessionToken(): SessionResponse

    /**
     * Raw request and response bodies: the caller serializes the scan data and reads the reply
     * itself.
     */
    @POST("face/match-3d-2d")
    suspend fun match3d2d(@Body body: RequestBody): ResponseBody

    @POST("face/match-3d-3d")
    suspend fun match3d3d(@Body body: RequestBody): ResponseBody

    /**
     * Sends a CSR; the returned certificate text and traceId are loaded and stored by
     * CertificateFragment.
     */
    @POST("users/self/certificate")
    suspend fun certificate(@Body request: CertificateRequest): CertificateResponse

    @POST("users/self/revoke")
    suspend fun revoke(@Body request: RevokeRequest): ResponseBody

    /**
     * Takes and returns raw bytes, as a time-stamp query and its DER reply are not JSON.
     */
    @POST("timestamp")
    suspend fun timestamp(@Body request: RequestBody): ResponseBody
}
