/*
 * Adds authorization headers to outgoing OkHttp requests and, when OkHttp reports an
 * authentication failure, tries to renew the access token with the stored refresh token and retry.
 * Both methods use the token pair stored in Hawk under "gss_eid_token": intercept reads its access
 * token, and authenticate writes back a renewed one, so later requests pick it up. OTP endpoints
 * are sent with Config.token instead of the stored token. ApiService and Context come from Koin
 * through KoinHolder.
 */
package com.melvomex.eid.remote

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.melvomex.eid.common.Config
import com.melvomex.eid.koin.KoinHolder
import com.melvomex.eid.model.ValidationResponse
import com.melvomex.eid.sdk.EidSDK
import com.orhanobut.hawk.Hawk
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import org.koin.core.component.inject

class AuthInterceptor : KoinHolder, Authenticator, Interceptor {
    private val apiService: ApiService by inject()
    private val context: Context by inject()

    override fun authenticate(route: Route?, response: Response?): Request? {
        try {
            // A failed OTP validation or a failed refresh call cannot be fixed by refreshing, so
            // that case goes to the logout branch instead.
            if (!(response?.request()?.url()?.encodedPath()!!.contains("validate-otp")) && !(response.request()
                    ?.url()?.encodedPath()!!.contains("users/self/new-access-token"))
            ) {

                Log.d("eid", "refresh token")

                // Hawk returns the supplied default pair when nothing is stored under the key.
                val token = Hawk.get(
                    "gss_eid_token",
                    ValidationResponse(
                        "",
                        ""
                    )
                )
                // execute() is synchronous, so the refresh blocks the OkHttp thread that called
                // authenticate until the server answers.
                val refreshResponse = apiService.newAccessToken("Bearer ${token.refreshToken}").execute()

                if (refreshResponse.code() == 200) {
                    // The renewed token is saved before the retry, so requests built afterwards by
                    // intercept also carry it.
                    token.accessToken = refreshResponse.body()?.accessToken!!
                    Hawk.put("gss_eid_token", token)
                    // Returning a request makes OkHttp resend it, here with the Authorization
                    // header replaced by the new token.
                    return response.request()?.newBuilder()?.removeHeader("Authorization")
                        ?.addHeader("authorization", "Bearer ${refreshResponse.body()?.accessToken}")
                        ?.build()
                } else if (refreshResponse.code() == 401) {
                    // This branch falls through to the final return null, so OkHttp stops and
                    // hands the 401 to the caller.
                    Log.d("eid", "logout")
                } else {
                    // Any other status resends the original request unchanged.
                    return response?.request()
                }


            } else {
                Log.d("eid", "logout")
                EidSDK.logOut(context)
                // OkHttp calls this on its own thread, so the toast is shown from the main looper.
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(
                        context, "خطای توکن کمی بعد مجدد از ابتدا تلاش کنید", Toast.LENGTH_LONG
                    ).show()
                }
                // Null tells OkHttp not to retry, so the caller receives the failed response.
                return null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }


    /**
     * Paths matching none of the five names get the stored access token; for example, a path
     * ending in users/self/profile gets the Hawk token. Paths containing users/self/shahkar or
     * users/self/national-card-photo get no headers here.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        if (!request.url().encodedPath().contains("validate-otp"))
            if (!request.url().encodedPath().contains("users/self/new-access-token"))
                if (!request.url().encodedPath().contains("send-otp"))
                    if (!request.url().encodedPath().contains("users/self/shahkar"))
                        if (!request.url().encodedPath()
                                .contains("users/self/national-card-photo")
                        )
                            request = request.newBuilder()
                                .addHeader("Content-Type", "application/json")
                                .addHeader("Authorization", " Bearer ${Hawk.get<ValidationResponse>("gss_eid_token", ValidationResponse(
                                    "",
                                    ""
                                )).accessToken}")
                                .addHeader("Accept", "application/json")
                                .addHeader("App-Version", "7.0.2-beta").build()

        // validate-otp and send-otp both use Config.token. send-otp skips the first block because
        // it is one of the excluded paths.
        if (!request.url().encodedPath().contains("validate-otp")) {
            if (request.url().encodedPath().contains("send-otp")) {
                request = request.newBuilder()
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", " Bearer ${Config.token}")
                    .addHeader("Accept", "application/json")
                    .addHeader("App-Version", "7.0.2-beta").build()
            }
        } else {
            request = request.newBuilder()
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", " Bearer ${Config.token}")
                .addHeader("Accept", "application/json")
                .addHeader("App-Version", "7.0.2-beta").build()
        }
        return chain.proceed(request)
    }
}
