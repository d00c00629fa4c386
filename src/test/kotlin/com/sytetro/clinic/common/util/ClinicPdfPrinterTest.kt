/*
 * Calls ClinicPdfPrinter and reads back, through Robolectric's WebView shadow, the HTML it loaded,
 * then checks the HTML for expected fragments. errors collects whatever the error callback
 * receives, and each test asserts that list at its end.
 */
package com.sytetro.clinic.common.util

import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import android.webkit.WebView
import com.sytetro.clinic.StandIn
import com.sytetro.clinic.StandInRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The pages handed to the print WebView: the day sheet and the booking ticket. */
@RunWith(RobolectricTestRunner::class)
class ClinicPdfPrinterTest {
    @get:Rule
    val standIn = StandInRule()
    private val errors = mutableListOf<String>()

    /** The HTML the printer's WebView was given, once the main looper ran its posted work. */
    private fun printedPage(): String {
        // The first idle runs the main-looper work that hands the page to the WebView.
        shadowOf(Looper.getMainLooper()).idle()
        // Reads the private activeWebView field to reach the WebView the printer used.
        val webView = ClinicPdfPrinter::class.java.getDeclaredField("activeWebView").apply { isAccessible = true }.get(null) as WebView
        val html = shadowOf(webView).lastLoadDataWithBaseURL.data
        // Firing the load callbacks and idling again runs the printer's handling of the finished
        // page before the test goes on.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        shadowOf(Looper.getMainLooper()).idle()
        return html
    }

    @Test
    fun theDaySheetListsTheDaysPatients() = runBlocking {
        val date = ClinicDates.addDays(ClinicDates.today(), 41)
        // The ampersand in the surname checks that names are escaped, which gives &amp; in the
        // HTML.
        val patient = standIn.signUp("Samir", "Haddou & Fils").user
        val secretary = StandIn.repo()
        secretary.bookWalkIn(patient.id, date, "09:30")
        ClinicPdfPrinter.printDaySheet(standIn.app, secretary.daySlots(date)) { errors += it }
        val html = printedPage()
        // The single walk-in booked above shows up as "Walk-in: 1 / 2".
        for (text in listOf(date, "09:30 - 10:00", "Samir Haddou &amp; Fils", "<td>${patient.phone}</td>", "<strong>Walk-in:</strong> 1 / 2")) {
            assertTrue(text, html.contains(text))
        }
        assertEquals(emptyList<String>(), errors)
    }

    @Test
    fun theTicketHoldsTheBookingAndAMissingPrintServiceIsReported() {
        // The expected 08:15 is 45 minutes before the 09:00 start.
        ClinicPdfPrinter.printAppointmentTicket(standIn.app, 512, "Lina Karim", "0661000001", "2026-12-12", "09:00", "09:30", 45) { errors += it }
        val html = printedPage()
        for (text in listOf("Lina Karim", "0661000001", "2026-12-12", "09:00 - 09:30", "#512", "<strong>08:15</strong>")) {
            assertTrue(text, html.contains(text))
        }
        // The wrapper returns null only for the print service, so everything else still comes from
        // the app.
        val noPrinting = object : ContextWrapper(standIn.app) {
            override fun getSystemService(name: String): Any? = if (name == Context.PRINT_SERVICE) null else super.getSystemService(name)
        }
        ClinicPdfPrinter.printAppointmentTicket(noPrinting, 1, "Lina Karim", null, "2026-12-12", "09:00", "09:30") { errors += it }
        // errors holds only this message, which shows the first ticket reported no error.
        assertEquals(listOf("Printing is not available"), errors)
    }
}
