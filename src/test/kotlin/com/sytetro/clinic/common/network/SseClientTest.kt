package com.sytetro.clinic.common.network

import com.sytetro.clinic.StandIn
import com.sytetro.clinic.StandInRule
import com.sytetro.clinic.common.repository.ClinicRepository
import com.sytetro.clinic.common.session.SessionManager
import com.sytetro.clinic.common.util.ClinicDates
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Live events from the server's stream, and the server settings' ping. */
@RunWith(RobolectricTestRunner::class)
class SseClientTest {
    @get:Rule
    val standIn = StandInRule(signedIn = true)

    @Test
    fun listenMessagesReceivesAMessageTheSecretarySends() = runBlocking {
        val secretary = StandIn.repo()
        val received = AtomicReference<String>()
        // lateinit lets the callback cancel the job it runs in, and the LAZY start guarantees
        // listening is assigned before the body runs.
        lateinit var listening: Job
        listening = launch(Dispatchers.IO, CoroutineStart.LAZY) {
            // The AtomicReference hands the value from the IO thread to the test thread.
            SseClient.listenMessages { received.set(it); listening.cancel() }
        }
        listening.start()
        withTimeout(15_000) { // resent until the stream, once open, delivers one
            while (listening.isActive) { secretary.sendMessage(standIn.patient.user.id, "Your results are ready"); delay(300) }
        }
        val message = JSONObject(received.get())
        // Comparing pairs checks the body and the recipient in one assertion.
        assertEquals("Your results are ready" to standIn.patient.user.id, message.getString("body") to message.getLong("recipient_id"))
    }

    @Test
    fun listenHandsNotificationEventsToOnNotification() = runBlocking {
        val appointment = ClinicRepository().book(ClinicDates.addDays(ClinicDates.today(), 40), "12:30").appointment
        val secretary = StandIn.repo()
        val received = AtomicReference<Pair<String, String>>()
        lateinit var listening: Job
        listening = launch(Dispatchers.IO, CoroutineStart.LAZY) {
            SseClient.listen(onNotification = { event, data -> received.set(event to data); listening.cancel() })
        }
        listening.start()
        var status = "confirmed"
        withTimeout(15_000) { // each change of status is pushed to the patient
            while (listening.isActive) {
                secretary.setStatus(appointment.id, status)
                // The status alternates, so each call is a change from the current status.
                status = if (status == "confirmed") "scheduled" else "confirmed"
                delay(300)
            }
        }
        val (event, data) = received.get()
        assertEquals("notification", event)
        assertEquals(appointment.id.toString(), JSONObject(data).getJSONObject("data").getString("appointmentId"))
    }

    @Test
    fun aRefusedStreamReleasesItsConnection() = runBlocking {
        // Reads the private client field of SseClient to reach its connection pool.
        val pool = (SseClient::class.java.getDeclaredField("client").apply { isAccessible = true }.get(null) as OkHttpClient).connectionPool
        val inUse = { pool.connectionCount() - pool.idleConnectionCount() } // other tests' streams may still be open
        val before = inUse()
        SessionManager.save(standIn.app, SessionManager.current.copy(accessToken = "expired"))
        // listen must return when the server refuses the expired token; otherwise the test would
        // stop here.
        SseClient.listen()
        // The check is <= rather than == because other tests' streams may close in the meantime.
        assertTrue("connections in use: ${inUse()}, before: $before", inUse() <= before)
    }

    @Test
    fun pingIsOkOnlyWhereTheServerAnswers() = runBlocking {
        val base = "http://127.0.0.2:${StandIn.server.port()}"
        assertEquals(ApiClient.PingResult(true, "HTTP 200"), ApiClient.ping("$base/api/v1/"))
        // The server answers, but ok is false because the status is 404.
        assertEquals(ApiClient.PingResult(false, "HTTP 404"), ApiClient.ping("$base/elsewhere"))
        // Binding port 0 and closing it leaves a free port, so the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val down = ApiClient.ping("http://127.0.0.2:$closedPort/api/v1/")
        assertFalse(down.ok)
        assertTrue(down.detail, down.detail.startsWith("ConnectException"))
    }
}
