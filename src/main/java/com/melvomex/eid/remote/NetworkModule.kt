package com.melvomex.eid.remote

import com.google.gson.Gson
import com.melvomex.eid.common.Config
import okhttp3.OkHttpClient
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

val networkModule = module {
    // Koin resolves get() only when a single is first created, so these definitions may appear in
    // any order.
    single { createRetrofit(get(), get()) }
    single { createApiService(get()) }
    single { createGson() }
    single { createOkHttpClient(AuthInterceptor()) }
}


/**
 * Builds the OkHttpClient with 60-second connect, write and read timeouts,
 * using AuthInterceptor as both authenticator and interceptor
 */
fun createOkHttpClient(authInterceptor: AuthInterceptor): OkHttpClient {

    // Each timeout applies to its own phase, so a whole call can take longer than 60 seconds.
    return OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .authenticator(authInterceptor)
        .addInterceptor(authInterceptor)
        .build()
}

/**
 * This Gson is used to serialization and deserialization
 */
fun createGson(): Gson {
    return Gson()
}

/**
 * This createRetrofit is used for server call
 */
fun createRetrofit(gson: Gson, okHttpClient: OkHttpClient): Retrofit {
    return Retrofit.Builder()
        .baseUrl(Config.getBaseUrl())
        .addConverterFactory(GsonConverterFactory.create(gson))
        .client(okHttpClient)
        .build()
}

/**
 * This function build api service from retrofit
 */
fun createApiService(retrofit: Retrofit): ApiService {
    return retrofit.create(ApiService::class.java)
}
