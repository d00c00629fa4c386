/*
 * Checks how apiRequest maps failures. An HTTP error becomes an ApiException carrying the server's
 * error.message from a JSON body, or "Request failed (code)" otherwise, with the HttpException as
 * its cause; other exceptions, such as an IOException, pass through as the same instance.
 */
package com.sytetro.clinic.common.network

import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

class ApiErrorsTest {
    private fun httpError(code: Int, body: String) =
        HttpException(Response.error<Unit>(code, body.toResponseBody("application/json".toMediaType())))

    /**
     * runCatching captures whatever apiRequest throws; a null result would mean the call
     * succeeded.
     */
    private fun failureOf(e: Exception) = runBlocking { runCatching { apiRequest<Unit> { throw e } }.exceptionOrNull() }

    @Test
    fun httpErrorsCarryTheServersMessageElseTheCode() {
        val full = httpError(409, """{"error":{"message":"This slot is full"}}""")
        val mapped = failureOf(full)
        assertEquals(ApiException::class.java, mapped?.javaClass)
        assertEquals("This slot is full", mapped?.message)
        assertSame(full, mapped?.cause)

        // An HTML body and an empty body both fall back to the status code.
        assertEquals("Request failed (502)", failureOf(httpError(502, "<html>Bad gateway</html>"))?.message)
        assertEquals("Request failed (500)", failureOf(httpError(500, ""))?.message)

        val offline = IOException("offline")
        assertSame(offline, failureOf(offline))
    }
}
