/*
 * Exercises login, registration and logout on MainActivity, starting from the guest home. The
 * helpers find a node by its text combined with a click action, so plain text or an error message
 * with the same words is not matched. Login and registration each submit invalid forms first and
 * check the error text. They then submit valid values and wait for the home greeting.
 */
package com.sytetro.clinic.patient

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.sytetro.clinic.StandIn
import com.sytetro.clinic.StandInRule
import com.sytetro.clinic.common.network.RegisterRequest
import com.sytetro.clinic.common.repository.ClinicRepository
import com.sytetro.clinic.common.session.SessionManager
import com.sytetro.clinic.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Log in, register and log out, with the forms' checks. */
@RunWith(RobolectricTestRunner::class)
class AuthJobsTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()
    /**
     * performTextReplacement overwrites what the field already holds, so typing into a field again
     * replaces the earlier value.
     */
    private fun type(label: String, value: String) = compose.onNode(hasText(label) and hasClickAction()).performTextReplacement(value)

    private fun openLogin() {
        compose.waitForText("Welcome! Browse the free slots.")
        click("Log in")
        compose.waitForText("E-mail or phone")
    }

    @Test
    fun loginWithPhoneShowsEachFormErrorThenSignsIn() {
        val phone = StandIn.newPhone()
        // The account is created through the repository, and the session is then cleared so that
        // the app starts as a guest with a known phone and password.
        runBlocking { ClinicRepository().register(RegisterRequest("Omar", "Said", phone, "secret1")) }
        runBlocking { SessionManager.clear(standIn.app) }
        openLogin()
        // Submitting the empty form shows the phone-length error.
        click("Log in")
        compose.onNodeWithText("Phone: at least 6 digits").assertExists()
        type("E-mail or phone", phone)
        // With a valid phone but still no password, the new error is on the password.
        click("Log in")
        compose.onAllNodesWithText("Password").assertCountEquals(2) // the field and the error under it
        type("Password", "wrong-one")
        click("Log in")
        compose.waitForText("Wrong e-mail/phone or password")
        type("Password", "secret1")
        click("Log in")
        compose.waitForText("Hello, Omar Said")
        assertTrue(SessionManager.current.isLoggedIn)
    }

    @Test
    fun registeringChecksTheFormThenSignsTheNewPatientIn() {
        openLogin()
        click("New patient? Create an account")
        compose.waitForText("Create an account")
        // The name has one character and the confirmation differs. The first submit is checked for
        // the name error, and the second, made after the name is fixed, for the mismatch.
        type("First name", "N")
        type("Last name", "Saleh")
        type("Phone", StandIn.newPhone())
        type("Password", "secret1")
        type("Confirm password", "secret2")
        click("Register")
        compose.onNodeWithText("First name: at least 2 characters").assertExists()
        type("First name", "Nour")
        click("Register")
        compose.onNodeWithText("The passwords do not match").assertExists()
        type("Confirm password", "secret1")
        click("Register")
        compose.waitForText("Hello, Nour Saleh")
    }

    @Test
    fun logOutReturnsHomeToAGuest() {
        // signUp is called after the activity has launched, so waitForText waits until home shows
        // the greeting for that name.
        standIn.signUp("Rami", "Aziz")
        compose.waitForText("Hello, Rami Aziz")
        click("Log out")
        compose.waitForText("Welcome! Browse the free slots.")
        assertFalse(SessionManager.current.isLoggedIn)
    }
}
