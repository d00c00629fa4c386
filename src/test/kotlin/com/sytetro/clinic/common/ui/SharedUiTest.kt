/*
 * Renders OfficeLocationEditor and the brand header and logo in the compose rule's bare activity,
 * and finds nodes by their text or content description. The test keeps its inputs in snapshot
 * state, so setting withMaps, busy or badge recomposes the content. The rule chain sets up in
 * order: StandInRule, then hostActivity, then the compose rule.
 */
package com.sytetro.clinic.common.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import com.sytetro.clinic.StandInRule
import com.sytetro.clinic.hasNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The shared Compose pieces the clinic's apps show. */
@RunWith(RobolectricTestRunner::class)
class SharedUiTest {
    private val standIn = StandInRule()
    private val compose = createComposeRule()

    /** The compose rule's bare ComponentActivity, which the app's manifest does not declare. */
    private val hostActivity = object : ExternalResource() {
        override fun before() {
            // addActivityIfNotPresent registers the activity with Robolectric's package manager,
            // so the compose rule can launch it.
            shadowOf(standIn.app.packageManager).addActivityIfNotPresent(ComponentName(standIn.app, ComponentActivity::class.java))
        }
    }

    /**
     * RuleChain sets up outer rules first, so the activity is registered before the compose rule
     * launches it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(hostActivity).around(compose)

    @Test
    fun officeLocationEditorEditsItsFieldsPicksOnlyWhenGivenAndSaves() {
        // mutableStateMapOf makes the editor's writes recompose it with the new text.
        val fields = mutableStateMapOf("address" to "12 Palm Street", "lat" to "36.75", "lon" to "3.06")
        var withMaps by mutableStateOf(false)
        var busy by mutableStateOf(false)
        var saves = 0
        var picks = 0
        compose.setContent {
            OfficeLocationEditor(
                fields["address"]!!, fields["lat"]!!, fields["lon"]!!, busy,
                { fields["address"] = it }, { fields["lat"] = it }, { fields["lon"] = it },
                onSave = { saves++ }, onPickInMaps = if (withMaps) ({ picks++ }) else null,
            )
        }
        // With onPickInMaps null, no pick button is drawn.
        assertFalse(compose.hasNode("Pick in maps"))
        compose.onNodeWithText("12 Palm Street").performTextReplacement("3 Olive Lane")
        compose.onNodeWithText("36.75").performTextReplacement("35.7")
        compose.onNodeWithText("3.06").performTextReplacement("-0.6")
        assertEquals(mapOf("address" to "3 Olive Lane", "lat" to "35.7", "lon" to "-0.6"), fields.toMap())
        compose.onNodeWithText("Save").performClick()
        assertEquals(1, saves)

        // The recomposition passes a non-null callback, so the pick button now appears.
        withMaps = true
        compose.onNodeWithText("Pick in maps").performClick()
        assertEquals(1, picks)
        busy = true
        // While busy is true, Save is disabled.
        compose.onNodeWithText("Save").assertIsNotEnabled()
    }

    @Test
    fun brandHeaderAndLogoShowTheTitleAndTheBadgeOnlyWhenGiven() {
        var badge by mutableStateOf<Int?>(null)
        compose.setContent {
            Column {
                ClinicAnimatedLogo(Modifier.size(80.dp))
                ClinicBrandHeader(badge)
            }
        }
        compose.onNodeWithContentDescription("Clinic").assertIsDisplayed()
        compose.onNodeWithText("Family Medical Clinic").assertIsDisplayed()
        compose.onNodeWithText("General medicine").assertIsDisplayed()
        // A null badge shows nothing, while 0 is still shown, so the header tests for null rather
        // than for zero.
        assertFalse(compose.hasNode("0"))
        badge = 0
        compose.onNodeWithText("0").assertIsDisplayed()
    }
}
