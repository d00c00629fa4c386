/*
 * Tests the profile form and the server settings screen of MainActivity. The profile test signs up
 * after launch and checks that the fields are prefilled. After each save attempt it reads the last
 * name back from the server to see whether the change reached it. The settings test starts from a
 * saved manual server on a closed port and opens the settings with a five-second press on the
 * login screen's logo. It then switches to StandIn.server's port.
 */
package com.sytetro.clinic.patient

import android.os.Looper
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.sytetro.clinic.StandIn
import com.sytetro.clinic.StandInRule
import com.sytetro.clinic.common.network.ServerConfig
import com.sytetro.clinic.common.repository.ClinicRepository
import com.sytetro.clinic.waitForText
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileAndSettingsTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Matches only editable nodes, so the same label text elsewhere on screen is not picked.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun lastName() = runBlocking { ClinicRepository().me() }.user.last_name

    @Test
    fun profileShowsPrefilledRefusesAShortLastNameAndSaves() {
        val me = standIn.signUp()
        compose.waitForText("My Profile")
        compose.onNodeWithText("My Profile").performClick()
        compose.waitForText("Lina")
        field("First name").assert(hasText("Lina"))
        field("Last name").assert(hasText("Karim"))
        field("Phone").assert(hasText(me.user.phone!!))

        field("Last name").performTextReplacement("K")
        compose.onNodeWithText("Save profile").performClick()
        compose.onNodeWithText("Last name: at least 2 characters").assertExists()
        // The refused save leaves the server's value unchanged.
        assertEquals("Karim", lastName())

        field("Last name").performTextReplacement("Haddad")
        compose.onNodeWithText("Save profile").performClick()
        compose.waitForText("Profile saved")
        assertEquals("Haddad", lastName())
    }

    @Test
    fun holdingTheLogo5sOpensServerSettingsThatTestAndSaveTheServer() {
        // Binding port 0 takes a free port from the system, and closing the socket at once leaves
        // nothing listening there, so a connection to it fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        runBlocking { ServerConfig.setManual(standIn.app, "127.0.0.2", closedPort) }
        compose.waitForText("Log in")
        compose.onNodeWithText("Log in").performClick()
        val logo = compose.onNodeWithContentDescription("Clinic")
        // The press starts with down and is released with up only after both clocks have moved.
        logo.performTouchInput { down(center) }
        compose.waitForIdle()
        // The gate times the hold on SystemClock, which Robolectric moves only when told: 5 s on both clocks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        compose.mainClock.advanceTimeBy(5_000)
        logo.performTouchInput { up() }
        compose.waitForText("Server settings")

        // The screen opens with the port saved before launch.
        field("Port").assert(hasText("$closedPort"))
        compose.onNodeWithText("Test").performClick()
        compose.waitForText("Server not reachable")

        field("Server host").performTextReplacement("127.0.0.2")
        // Only the port changes; the host stays 127.0.0.2.
        field("Port").performTextReplacement("${StandIn.server.port()}")
        compose.onNodeWithText("Test").performClick()
        compose.waitForText("Server reachable")
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Saved")
        // The saved host and port are built into baseUrl with the http scheme and the /api/v1/
        // path.
        assertEquals("http://127.0.0.2:${StandIn.server.port()}/api/v1/", ServerConfig.current(standIn.app).baseUrl())
    }
}
