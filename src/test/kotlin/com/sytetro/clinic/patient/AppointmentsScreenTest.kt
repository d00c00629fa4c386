/*
 * Drives a signed-in patient's full appointment list through the UI. bookAhead creates
 * appointments through ClinicRepository first, and the test opens the list from home. It then
 * checks each card's status and Cancel button, refreshes from the top bar, cancels through the
 * confirmation dialog and asks for directions. StandInRule is the outer rule of the chain, so its
 * setup runs before MainActivity launches. A card is found by its date-and-start text, and the
 * test searches the children of that text's parent.
 */
package com.sytetro.clinic.patient

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import com.sytetro.clinic.StandInRule
import com.sytetro.clinic.common.network.AppointmentDto
import com.sytetro.clinic.common.repository.ClinicRepository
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

/** Books with the app's own session the first slot still free from [daysAhead] days on (the stand-in's data is shared). */
fun bookAhead(daysAhead: Int): AppointmentDto = runBlocking {
    val repo = ClinicRepository()
    // Tries 14 days from daysAhead, each with eight half-hour starts from 09:00 to 12:30; for
    // daysAhead 5 that covers days 5 through 18.
    for (day in daysAhead..daysAhead + 13) for (slot in listOf("09:00", "09:30", "10:00", "10:30", "11:00", "11:30", "12:00", "12:30")) {
        // A failed booking, such as one for a taken slot, is swallowed by runCatching and the next
        // slot is tried; the first success returns from runBlocking at once.
        runCatching { return@runBlocking repo.book(ClinicDates.addDays(ClinicDates.today(), day), slot).appointment }
    }
    // Reached only when all 112 attempts have failed.
    error("no free slot")
}

@RunWith(RobolectricTestRunner::class)
class AppointmentsScreenTest {
    private val standIn = StandInRule(signedIn = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Date and start are joined by two spaces, the text the test expects on a card.
     */
    private val AppointmentDto.line get() = "$date  $slot_start"

    private fun card(line: String) = compose.onNodeWithText(line).onParent().onChildren()

    @Test
    fun upcomingAndPastRefreshCancelAndDirections() {
        val kept = bookAhead(1)
        // Cancelled before the screen opens, so the list's first load already shows it as
        // cancelled.
        val gone = bookAhead(5).also { runBlocking { ClinicRepository().cancel(it.id) } }
        compose.waitForText("عرض الكل ›")
        compose.onNodeWithText("عرض الكل ›").performClick()
        compose.waitForText(gone.line)
        compose.onNodeWithText("Upcoming").assertExists()
        card(kept.line).filterToOne(hasText("scheduled")).assertExists()
        card(gone.line).filterToOne(hasText("cancelled")).assertExists()
        card(gone.line).filter(hasText("Cancel")).assertCountEquals(0)

        // The top bar's icon buttons carry no label: back, then refresh.
        val later = bookAhead(9)
        // hasText with an empty substring matches every node that has any text, so its negation
        // keeps only unlabelled clickable nodes, and onLast takes the refresh button.
        compose.onAllNodes(hasClickAction() and !hasText("", substring = true)).onLast().performClick()
        compose.waitForText(later.line)

        // The first tap is dismissed with Keep it, so only the second tap, followed by Yes, cancel
        // it, cancels the appointment.
        card(kept.line).filterToOne(hasText("Cancel")).performClick()
        compose.onNodeWithText("Keep it").performClick()
        card(kept.line).filterToOne(hasText("Cancel")).performClick()
        compose.onNodeWithText("Yes, cancel it").performClick()
        compose.waitUntil(15_000) { card(kept.line).filter(hasText("cancelled")).fetchSemanticsNodes().isNotEmpty() }
        card(kept.line).filter(hasText("Cancel")).assertCountEquals(0)
        card(later.line).filterToOne(hasText("scheduled")).assertExists()

        card(later.line).filterToOne(hasText("Directions")).performClick()
        // waitForIdle inside the loop lets the click's work run before the started intent is
        // checked; peek leaves the intent queued for the next line.
        compose.waitUntil(15_000) { compose.waitForIdle(); shadowOf(standIn.app).peekNextStartedActivity() != null }
        assertEquals("google.navigation", shadowOf(standIn.app).nextStartedActivity.data?.scheme)
    }
}
