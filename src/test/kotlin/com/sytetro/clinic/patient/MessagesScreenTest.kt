package com.sytetro.clinic.patient

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import com.sytetro.clinic.StandIn
import com.sytetro.clinic.StandInRule
import com.sytetro.clinic.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessagesScreenTest {
    private val standIn = StandInRule(signedIn = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private fun openTheSecretarysThread() {
        compose.waitForText("👨‍⚕️")
        compose.onNodeWithText("👨‍⚕️").performClick()
        compose.onNodeWithText("Contact the secretary").performClick()
        compose.waitForText("Message") // the open thread's field
    }

    @Test
    fun contactTheSecretarySendAndReceiveLiveThenBack() {
        openTheSecretarysThread()
        compose.onNodeWithText("Sara Benali").assertExists()
        // The open thread has one editable node, the message field.
        compose.onNode(hasSetTextAction()).performTextInput("Can I come at 10?")
        compose.onNodeWithText("Send").performClick()
        val sent = hasText("Can I come at 10?") and !hasSetTextAction() // in the thread, not the field
        compose.waitUntil(15_000) { compose.onAllNodes(sent).fetchSemanticsNodes().isNotEmpty() }

        // The answer comes over the event stream: nothing is pressed.
        runBlocking { StandIn.repo().sendMessage(standIn.patient.user.id, "Yes, see you then") }
        compose.waitForText("Yes, see you then")

        // Back leaves the thread for the contact screen, whose Retour button then leads to a
        // screen showing My Profile.
        Espresso.pressBack()
        compose.waitForText("Contact the secretary")
        compose.onNodeWithContentDescription("Retour").performClick()
        compose.waitForText("My Profile")
    }

    @Test
    fun aRefusedMessageShowsWhyAndStaysInTheFieldForAnotherTry() {
        openTheSecretarysThread()
        // 4001 characters is one more than the 4000 limit that the refusal message names.
        val tooLong = "x".repeat(4001)
        compose.onNode(hasSetTextAction()).performTextInput(tooLong)
        compose.onNodeWithText("Send").performClick()
        compose.waitForText("The message is too long (at most 4000 characters)")
        compose.onNode(hasSetTextAction()).assert(hasText(tooLong))
    }
}
