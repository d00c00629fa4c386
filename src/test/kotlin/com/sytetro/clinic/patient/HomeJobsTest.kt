package com.sytetro.clinic.patient

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sytetro.clinic.StandInRule
import com.sytetro.clinic.common.util.ClinicDates
import com.sytetro.clinic.waitForText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun guestHomeShowsOfficeBannerDaysAndTheFirstDaysSlots() {
        val today = ClinicDates.today()
        compose.waitForText("$today  09:00 - 13:00")
        compose.onNodeWithText("12 Palm Street, City").assertExists()
        compose.onNodeWithText("Welcome to the clinic").assertExists()
        compose.onNodeWithText(ClinicDates.addDays(today, 1)).assertExists()
        compose.onNodeWithText("09:00 – 09:30").assertExists()
        compose.onNodeWithText("Log in").assertExists()
    }
}
