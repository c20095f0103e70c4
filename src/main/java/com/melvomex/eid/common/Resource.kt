package com.melvomex.eid.common

import com.google.gson.Gson

/**
 * The state of a server call that a screen follows.
 */
sealed class Resource<out T> {
    object Loading : Resource<Nothing>()
    data class Success<out T>(val data: T) : Resource<T>()
    data class Error(val message: String?) : Resource<Nothing>()
}

/**
 * The error body that the server answers: {"code": ..., "message": ...}.
 */
data class ErrorResponse(val code: Int?, val message: String?)

/**
 * Reads an error body; null when there is none or it isn't the server's error form.
 */
fun parsError(body: String?): ErrorResponse? = try {
    Gson().fromJson(body, ErrorResponse::class.java)
} catch (e: Exception) {
    null
}
