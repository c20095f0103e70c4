/*
 * Checks how the API client stores and presents tokens, using EidServer and the Koin-built
 * ApiService. Validation through CaptureViewModel stores the tokens in Hawk under "gss_eid_token".
 * Later calls must leave them unchanged, an expired access token is refreshed and the call
 * retried, and a refused refresh ends in a 401 and a cleared user. setUp starts Hawk, the server
 * and a Koin graph, and tearDown undoes all three, so each test fetches its own api.
 */
package com.melvomex.eid.remote

import android.os.Looper
import com.melvomex.eid.common.Config
import com.melvomex.eid.common.Resource
import com.melvomex.eid.koin.KoinApplicationHolder
import com.melvomex.eid.koin.KoinInitializer
import com.melvomex.eid.model.SendOtpRequest
import com.melvomex.eid.model.User
import com.melvomex.eid.model.UserState
import com.melvomex.eid.model.ValidationRequest
import com.melvomex.eid.model.ValidationResponse
import com.melvomex.eid.sdk.KoinApiServiceHolder
import com.melvomex.eid.stubs.EidServer
import com.melvomex.eid.ui.CaptureViewModel
import com.orhanobut.hawk.Hawk
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class AuthInterceptorTest {
    private val phone = "09121234567"
    private lateinit var api: ApiService

    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        Hawk.init(context).build()
        EidServer.start()
        KoinInitializer.start(context)
        api = KoinApiServiceHolder().apiService.value
    }

    @After
    fun tearDown() {
        // The holder is closed and set to null so that the next KoinInitializer.start begins from
        // an empty holder.
        KoinApplicationHolder.koinApplication?.close()
        KoinApplicationHolder.koinApplication = null
        EidServer.shutdown()
        Hawk.deleteAll()
    }

    // Sends a code and validates it through ValidationLoader.
    private fun validate(): Resource<ValidationResponse>? {
        runBlocking { api.sendOtp(SendOtpRequest(phone, null)) }
        // EidServer.otp gives the code the server just issued for the phone. It is null if sendOtp
        // did not reach the server.
        return validate(EidServer.otp(phone)!!)
    }

    private fun validate(otp: String): Resource<ValidationResponse>? {
        val viewModel = CaptureViewModel(api)
        viewModel.validate(ValidationRequest(phone, otp, "udid"))
        // Polls up to 500 times at 10 ms intervals, about 5 s, idling the main looper so the view
        // model's posted value arrives. It returns null if nothing was posted.
        for (i in 1..500) {
            if (viewModel.validationResult.value != null) break
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return viewModel.validationResult.value
    }

    private fun stored() = Hawk.get<ValidationResponse>("gss_eid_token")

    @Test
    fun authorisedCallSendsTheStoredToken() {
        assertTrue(validate() is Resource.Success)
        val token = stored()
        assertEquals(3, runBlocking { api.getStates() }.size)
        // The stored token after getStates still equals the one before, so an authorised call with
        // a valid token causes no refresh.
        assertEquals(token, stored())
    }

    @Test
    fun validationWithoutAShahkarTokenStoresTheTokens() = MockWebServer().use { server ->
        server.enqueue(MockResponse().setBody("""{"accessToken":"a","refreshToken":"r"}"""))
        server.start()
        // Koin is closed before Config.baseUrl changes and started again afterwards, so the
        // ApiService fetched next is built with the mock server's URL.
        KoinApplicationHolder.koinApplication?.close()
        KoinApplicationHolder.koinApplication = null
        Config.baseUrl = server.url("/").toString()
        KoinInitializer.start(RuntimeEnvironment.getApplication())
        api = KoinApiServiceHolder().apiService.value
        assertTrue(validate("123456") is Resource.Success)
        assertEquals(ValidationResponse("a", "r"), stored())
        // The udid sent in the ValidationRequest is stored as well, under its own key.
        assertEquals("udid", Hawk.get<String>("gss_eid_udid"))
    }

    @Test
    fun expiredTokenIsRefreshedStoredAndTheCallRetried() {
        validate()
        val old = stored()
        EidServer.expireAccessTokens()
        // Once the access token has expired, this call succeeds only if the client refreshes the
        // token and retries.
        assertEquals("شیراز", runBlocking { api.getCities(3) }.single().name)
        assertNotEquals(old.accessToken, stored().accessToken)
        // The refresh replaces only the access token and keeps the stored refresh token.
        assertEquals(old.refreshToken, stored().refreshToken)
    }

    @Test
    fun refusedRefreshFailsTheCallWith401AndLogsOut() {
        validate()
        User().apply { state = UserState.Registered }.save()
        EidServer.expireAccessTokens()
        // The stored refresh token is replaced with "bad", so the refresh that the expired access
        // token triggers is refused.
        Hawk.put("gss_eid_token", ValidationResponse(stored().accessToken, "bad"))
        val e = assertThrows(HttpException::class.java) { runBlocking { api.getStates() } }
        assertEquals(401, e.code())
        // A null state after load shows that the refused refresh also cleared the saved Registered
        // user.
        assertNull(User().apply { load() }.state)
    }
}
