package com.sytetro.clinic.common.network

import com.google.gson.Gson
import retrofit2.HttpException

/** Extract the server's human-readable `{ error: { message } }` if present. */
suspend fun HttpException.toApiMessage(): String {
    return try {
        // The error body can be read only once; a second string() call finds it consumed.
        val raw = response()?.errorBody()?.string()
        // Any parse failure, including a null body or missing error field, falls to the
        // status-code message.
        Gson().fromJson(raw, ApiErrorBody::class.java).error.message
    } catch (_: Exception) {
        "Request failed (${code()})"
    }
}

/** Wrap a suspending API call, mapping HttpException to ApiException. */
suspend inline fun <T> apiRequest(crossinline block: suspend () -> T): T {
    // Only HttpException is wrapped; network and other exceptions pass through unchanged.
    return try {
        block()
    } catch (e: HttpException) {
        // The original exception is kept as the cause for its status code and response.
        throw ApiException(e.toApiMessage(), e)
    }
}
