/*
 * Tests the guest home of MainActivity without signing in, checking the server's opening hours,
 * office address and day list. Each test first waits for today's header or a slot label, because
 * home loads asynchronously. The full-day case changes a day's capacity through the staff
 * repository before that day is picked. The maps case reads the intent that Robolectric recorded
 * as started.
 */
package com.sytetro.clinic.patient

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import android.app.Application
import com.sytetro.clinic.StandIn
import com.sytetro.clinic.StandInRule
import com.sytetro.clinic.common.network.DayUpdateRequest
import com.sytetro.clinic.common.util.ClinicDates
import com.sytetro.clinic.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Home as a guest: the first load, picking a day, a free slot leading to login, the office in maps. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    private val today = ClinicDates.today()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun guestHomeShowsOfficeBannerDaysAndTheFirstDaysSlots() {
        // The header joins the date and the opening hours with two spaces.
        compose.waitForText("$today  09:00 - 13:00")
        compose.onNodeWithText("12 Palm Street, City").assertExists()
        compose.onNodeWithText("Welcome to the clinic").assertExists()
        compose.onNodeWithText(ClinicDates.addDays(today, 1)).assertExists()
        compose.onNodeWithText("09:00 – 09:30", substring = true).assertExists()
        compose.onNodeWithText("Welcome! Browse the free slots.").assertExists()
    }

    @Test
    fun pickingADayShowsItsSlotsOrThatItIsFull() {
        val tomorrow = ClinicDates.addDays(today, 1)
        val fullDay = ClinicDates.addDays(today, 3)
        // The secretary leaves no online place on that day.
        runBlocking { StandIn.repo().updateDay(fullDay, DayUpdateRequest(capacityTotal = 2, walkinReserved = 2)) }
        compose.waitForText("$today  09:00 - 13:00")
        compose.onNodeWithText(tomorrow).performClick()
        compose.waitForText("$tomorrow  09:00 - 13:00")
        compose.onNodeWithText("12:30 – 13:00").assertExists()
        compose.onNodeWithText(fullDay).performClick()
        compose.waitForText("$fullDay  09:00 - 13:00")
        compose.onNodeWithText("This day is full", substring = true).assertExists()
        // With walk-in places equal to the total capacity, the day's slots are not listed, so the
        // last slot's label is absent.
        compose.onNodeWithText("12:30 – 13:00").assertDoesNotExist()
    }

    @Test
    fun aGuestTappingAFreeSlotIsAskedToLogIn() {
        compose.waitForText("12:30 – 13:00")
        compose.onNodeWithText("12:30 – 13:00").performClick()
        compose.onNodeWithText("Log in to book").assertExists()
        // Log in appears more than once while the prompt is open, so the last match is tapped.
        compose.onAllNodesWithText("Log in").onLast().performClick()
        compose.waitForText("E-mail or phone")
    }

    @Test
    fun theOfficeCardOpensTheAddressInAMapsApp() {
        compose.waitForText("12 Palm Street, City")
        compose.onNodeWithText("12 Palm Street, City").performClick()
        val intent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        // The address is percent-encoded into the query of a geo URI: each space becomes %20 and
        // the comma becomes %2C.
        assertEquals("geo:0,0?q=12%20Palm%20Street%2C%20City", intent.data.toString())
    }
}
