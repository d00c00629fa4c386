/*
 * Checks which system notifications the patient app posts, read through Robolectric's
 * NotificationManager shadow as title and text pairs. NotificationsTest has the clinic confirm a
 * booking while the appointment list is open, and expects exactly one notification.
 * NotificationRulesTest drives PatientViewModel directly, without an activity, and pumps the main
 * looper itself. It then feeds SytetroMessagingService two FCM messages, one with a notification
 * payload and one without.
 */
package com.sytetro.clinic.patient

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.os.bundleOf
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.sytetro.clinic.StandIn
import com.sytetro.clinic.StandInRule
import com.sytetro.clinic.common.push.SytetroMessagingService
import com.sytetro.clinic.patient.viewmodel.PatientViewModel
import com.sytetro.clinic.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The system notifications posted so far, as (title, text). */
fun postedNotifications() = shadowOf(ApplicationProvider.getApplicationContext<Application>()
    .getSystemService(NotificationManager::class.java)).allNotifications
    .map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT) }

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val standIn = StandInRule(signedIn = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun aConfirmationByTheClinicPushedOverTheEventStreamRaisesOneNotification() {
        val appt = bookAhead(4)
        compose.waitForText("عرض الكل ›")
        compose.onNodeWithText("عرض الكل ›").performClick()
        compose.waitForText("scheduled")

        // The confirmation is made from the staff side, so the app can learn of it only from the
        // event stream.
        runBlocking { StandIn.repo().confirmAppointment(appt.id) }
        compose.waitForText("confirmed") // reloaded by the stream's event, after its notification
        val sent = "Appointment confirmed" to "Your appointment on ${appt.date} at ${appt.slot_start} is confirmed."
        // listOf(sent) also fails if the same notification was posted twice.
        assertEquals(listOf(sent), postedNotifications())
    }
}

@RunWith(RobolectricTestRunner::class)
class NotificationRulesTest {
    @get:Rule
    val standIn = StandInRule()

    /** Runs the main looper (the view model's dispatcher) until [done]; Robolectric's clock stays still. */
    private fun await(done: () -> Boolean) {
        // Runs up to 500 rounds, about 10 s in all. Each round first runs the main looper's ready
        // tasks; the sleep gives work on other threads time to finish, while the paused clock
        // fires no timers.
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(20) }
        error("timed out")
    }

    @Test
    fun reloadsNotifyOnlyTheClinicsConfirmationsAndCancellationsAfterTheFirstLoad() {
        // Made signed out, the view model's event stream stays shut (its 5 s retry timer never runs on the
        // paused clock), so only reloads see the clinic's changes.
        val vm = PatientViewModel(standIn.app)
        standIn.signUp()
        // Each call takes the first slot still free from six days on, so the four appointments are
        // distinct.
        val (early, confirmed, cancelled, mine) = List(4) { bookAhead(6) }
        val staff = StandIn.repo()
        // early is confirmed before the view model's first load, so seeing it confirmed on that
        // load must not notify.
        runBlocking { staff.confirmAppointment(early.id) }
        fun reloadUntil(status: String, id: Long) {
            vm.loadAllAppointments()
            await { vm.allAppointments.value.any { it.id == id && it.status == status } }
        }
        reloadUntil("confirmed", early.id)
        // The patient's own cancellation must not notify either.
        vm.cancelAppointment(mine.id)
        await { vm.allAppointments.value.any { it.id == mine.id && it.status == "cancelled" } }
        assertEquals(emptyList<Any>(), postedNotifications())

        runBlocking {
            staff.confirmAppointment(confirmed.id)
            staff.setStatus(cancelled.id, "cancelled")
            // A change to completed raises no notification; waiting for it shows that the reload
            // has seen all three changes.
            staff.setStatus(early.id, "completed")
        }
        reloadUntil("completed", early.id)
        // Sorted, so the order of posting is not asserted.
        assertEquals(listOf("Appointment cancelled", "Appointment confirmed"), postedNotifications().map { it.first }.sortedBy { it })
    }

    @Test
    fun anFcmMessageWithANotificationRaisesItADataOnlyOneNothing() {
        val service = Robolectric.setupService(SytetroMessagingService::class.java)
        // A data-only message, with no notification keys, posts nothing.
        service.onMessageReceived(RemoteMessage(bundleOf("google.message_id" to "m1", "kind" to "sync")))
        // gcm.n.e set to 1 marks the message as carrying a notification, and its gcm.n.title and
        // gcm.n.body become the posted title and text.
        service.onMessageReceived(RemoteMessage(bundleOf("google.message_id" to "m2",
            "gcm.n.e" to "1", "gcm.n.title" to "Clinic closed", "gcm.n.body" to "Closed on Friday")))
        assertEquals(listOf("Clinic closed" to "Closed on Friday"), postedNotifications())
    }
}
