/*
 * Covers a signed-in patient's booking flows on MainActivity and reads the server state back
 * through ClinicRepository to confirm what the UI showed. The rule's setup block books 11:00 today
 * before the activity starts, so the home list, the cancel test and the queue have an appointment
 * to show. The booking test compares the 10:00 slot's booked count before and after. It then reads
 * the printed ticket's HTML out of ClinicPdfPrinter's WebView.
 */
package com.sytetro.clinic.patient

import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sytetro.clinic.StandInRule
import com.sytetro.clinic.common.repository.ClinicRepository
import com.sytetro.clinic.common.util.ClinicDates
import com.sytetro.clinic.common.util.ClinicPdfPrinter
import com.sytetro.clinic.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A signed-in patient books, prints the ticket, sees the queue, lists and cancels appointments. */
@RunWith(RobolectricTestRunner::class)
class BookingJobsTest {
    private val today = ClinicDates.today()
    /**
     * This 11:00 booking today is the one the home list, the cancel test and the queue test find.
     */
    private val standIn = StandInRule(signedIn = true) { ClinicRepository().book(today, "11:00") }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Reads the server's booking count for today's slot that starts at start; first throws if no
     * slot has that start.
     */
    private fun bookedAt(start: String) = runBlocking { ClinicRepository().daySlots(today).slots.first { it.start == start }.bookedCount }

    @Test
    fun bookingAFreeSlotConfirmsItAndPrintsTheTicket() {
        compose.waitForText("10:00 – 10:30")
        val before = bookedAt("10:00")
        compose.onNodeWithText("10:00 – 10:30").performClick()
        compose.onNodeWithText("Confirm booking").assertExists()
        compose.onNodeWithText("Book").performClick()
        compose.waitForText("👶 الاسم: Lina Karim")
        compose.onNodeWithText("📞 الهاتف: ${standIn.phone}").assertExists()
        compose.onNodeWithText("📅 التاريخ: $today").assertExists()
        compose.onNodeWithText("⏱ الوقت: 10:00 AM – 10:30 AM").assertExists()
        // The arrival time is 30 minutes before the slot, so 10:00 gives 09:30.
        compose.waitForText("Booked for 10:00 – 10:30. Please arrive at 09:30 (30 min before).")
        assertEquals(before + 1, bookedAt("10:00"))

        compose.onNodeWithText("💾 حفظ / طباعة PDF").performClick()
        compose.waitForIdle()
        // activeWebView is private, so it is read by reflection from the ClinicPdfPrinter object;
        // Robolectric's shadow keeps the HTML last passed to loadDataWithBaseURL.
        val webView = ClinicPdfPrinter::class.java.getDeclaredField("activeWebView")
            .apply { isAccessible = true }.get(ClinicPdfPrinter) as WebView
        val ticket = shadowOf(webView).lastLoadDataWithBaseURL.data
        assertTrue(ticket, "Lina Karim" in ticket && standIn.phone in ticket && today in ticket && "09:30" in ticket)
    }

    @Test
    fun homeListsMyAppointmentAndCancelsItAfterConfirming() {
        compose.waitForText("$today   11:00–11:30")
        compose.onNodeWithText("Booked").assertExists()
        compose.onNodeWithText("Cancel appointment").performClick()
        compose.onNodeWithText("Do you really want to cancel this appointment?").assertExists()
        compose.onNodeWithText("Yes, cancel it").performClick()
        compose.waitForText("Cancelled")
        // single requires exactly one appointment today: the one booked in the rule's setup.
        val mine = runBlocking { ClinicRepository().myAppointments(today).appointments.single() }
        assertEquals("cancelled", mine.status)
    }

    @Test
    fun todaysQueueShowsMyPlace() {
        val ahead = runBlocking { ClinicRepository().queueStatus().patientsAhead }
        compose.waitForText("Today's queue")
        // The place shown is one more than the number of patients ahead reported by the server.
        compose.onNodeWithText("Your place in the queue: ${ahead + 1}").assertExists()
    }
}
