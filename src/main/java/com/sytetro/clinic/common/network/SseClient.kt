/*
 * Keeps a server-sent-events stream open on the IO dispatcher and passes its data lines to
 * callbacks. listen builds the URL from ApiClient's current base and sends the SessionManager
 * access token. It returns at once if there is no token, the response fails, or the body is
 * missing. Each data line is routed by the most recent event name, and listenMessages forwards
 * only new_message payloads.
 */
package com.sytetro.clinic.common.network

import com.sytetro.clinic.common.session.SessionManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object SseClient {

    /**
     * A zero read timeout turns the timeout off, so a quiet stream is not cut off.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    suspend fun listenMessages(onMessageReceived: (String) -> Unit) {
        listen(
            onMessage = onMessageReceived,
        )
    }

    suspend fun listen(
        onMessage: ((String) -> Unit)? = null,
        onNotification: ((String, String) -> Unit)? = null,
    ) = withContext(Dispatchers.IO) {
        val token = SessionManager.accessToken() ?: return@withContext
        val base = ApiClient.currentBaseUrl()

        // Avoids a double slash whether or not the base ends with one.
        val url = if (base.endsWith("/")) "${base}messages/stream" else "$base/messages/stream"

        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("Accept", "text/event-stream")
            .build()

        try {
            // Closed however listening ends, so the connection is released.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext

                val body = response.body ?: return@withContext
                val reader = BufferedReader(InputStreamReader(body.byteStream()))
                // Stays set for every later data line until the next event line, and any data that
                // comes before the first event is dropped.
                var currentEvent = ""

                // Cancellation is checked only between lines, so a readLine that is already
                // blocked keeps waiting.
                while (isActive) {
                    val line = reader.readLine() ?: break
                    when {
                        line.startsWith("event:") -> {
                            currentEvent = line.substring(6).trim()
                        }
                        line.startsWith("data:") -> {
                            // substring(5) strips the "data:" prefix, and all other lines, blank
                            // separators included, are ignored.
                            val data = line.substring(5).trim()
                            when (currentEvent) {
                                "new_message" -> onMessage?.invoke(data)
                                "notification", "appointment_notification" ->
                                    onNotification?.invoke(currentEvent, data)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // stream errors end listening quietly
        }
    }
}
