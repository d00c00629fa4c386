package com.sytetro.clinic.common.network

import android.os.Looper
import com.sytetro.clinic.StandIn
import com.sytetro.clinic.StandInRule
import com.sytetro.clinic.common.push.FcmManager
import com.sytetro.clinic.common.repository.ClinicRepository
import com.sytetro.clinic.common.session.SessionManager
import com.sytetro.clinic.patient.viewmodel.PatientViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The access token refreshed once on a 401, the session cleared when that fails, the push token kept in step. */
@RunWith(RobolectricTestRunner::class)
class SessionUpkeepTest {
    @get:Rule
    val standIn = StandInRule()

    /** A new patient's session saved with a stale access token; waits until the store holds it, so no older snapshot comes back. */
    private fun staleSession(refreshToken: String? = null) = runBlocking {
        // The patient is registered on a separate guest client, so the app's own session changes
        // only with the save below.
        val patient = ClinicRepository(StandIn.api(null)).register(RegisterRequest("Lina", "Karim", StandIn.newPhone(), "secret1"))
        val stale = patient.toSession().copy(accessToken = "stale", refreshToken = refreshToken ?: patient.refreshToken)
        SessionManager.save(standIn.app, stale)
        SessionManager.flow(standIn.app).first { it == stale }
        patient
    }

    /**
     * Returns the ApiException message from the app's repository; assertThrows fails the test if
     * me succeeds or throws another type.
     */
    private fun meFails() = assertThrows(ApiException::class.java) { runBlocking { ClinicRepository().me() } }.message

    /** Runs the main looper and checks [done] every 100 ms, for at most 10 s. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Robolectric's main looper runs posted tasks only when it is idled, so work posted
            // there would otherwise never happen.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
    }

    @Test
    fun aStaleAccessTokenIsRefreshedAndTheCallRetried() = runBlocking {
        val patient = staleSession()
        assertEquals(patient.user.id, ClinicRepository().me().user.id)
        val session = SessionManager.current
        assertNotEquals("stale", session.accessToken)
        // The refresh also rotates the refresh token, so the stored one no longer matches the one
        // issued at registration.
        assertNotEquals(patient.refreshToken, session.refreshToken)
        // A separate client shows that the server itself accepts the refreshed token.
        assertEquals(patient.user.id, StandIn.api(session.accessToken).me().user.id)
    }

    @Test
    fun callsRefusedTogetherShareOneRefresh() = runBlocking {
        val patient = staleSession()
        // Six concurrent calls on IO threads all start with the stale token and must all come back
        // with the same user; the timeout keeps a stuck refresh from hanging the test.
        val ids = withTimeout(15_000) { List(6) { async(Dispatchers.IO) { ClinicRepository().me().user.id } }.awaitAll() }
        assertEquals(List(6) { patient.user.id }, ids)
        assertEquals(patient.user.id, StandIn.api(SessionManager.current.accessToken).me().user.id)
    }

    @Test
    fun aFailedRefreshOrRetryClearsTheSession() {
        // A refresh token of "bad" makes the refresh itself fail, and the message is the one from
        // the refused call.
        staleSession(refreshToken = "bad")
        assertEquals("Invalid or expired access token", meFails())
        assertFalse(SessionManager.current.isLoggedIn)

        staleSession()
        // A TTL of 0 makes the refreshed token expire at once, so the retry fails; the finally
        // restores 3600 for later tests on the shared server.
        StandIn.server.setAccessTokenTtlSeconds(0) // the refreshed token is refused too
        try {
            assertEquals("Invalid or expired access token", meFails())
        } finally {
            StandIn.server.setAccessTokenTtlSeconds(3600)
        }
        assertFalse(SessionManager.current.isLoggedIn)
    }

    @Test
    fun thePushTokenIsRegisteredWhileLoggedInAndRemovedOnLogout() {
        val patient = standIn.signUp()
        val devices = { token: String -> runBlocking { StandIn.api(token).sendTestNotification().devices } }
        FcmManager.onNewToken("tok-${patient.user.id}")
        // devices is the number of push devices the server holds for the account behind the token.
        waitFor { devices(patient.accessToken) == 1 }

        PatientViewModel(standIn.app).logout()
        waitFor { !SessionManager.current.isLoggedIn }
        // After logout the app has no session, so a fresh login supplies a token to read the
        // device count.
        val again = runBlocking { ClinicRepository(StandIn.api(null)).login(patient.user.phone!!, "secret1") }
        waitFor { devices(again.accessToken) == 0 }
        FcmManager.onNewToken("") // no token left for the next tests' sessions
    }
}
