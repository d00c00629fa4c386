package com.sytetro.clinic.common.repository

import com.sytetro.clinic.StandIn
import com.sytetro.clinic.StandInRule
import com.sytetro.clinic.common.network.ApiException
import com.sytetro.clinic.common.network.DayUpdateRequest
import com.sytetro.clinic.common.network.OfficeLocation
import com.sytetro.clinic.common.network.RegisterDoctorRequest
import com.sytetro.clinic.common.network.RegisterRequest
import com.sytetro.clinic.common.network.RegisterSecretaryRequest
import com.sytetro.clinic.common.network.ScheduleTemplateEntry
import com.sytetro.clinic.common.network.SignupConfigResponse
import com.sytetro.clinic.common.util.ClinicDates
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The calls the clinic's doctor and secretary apps make, each through its own account. */
@RunWith(RobolectricTestRunner::class)
class ClinicRepositoryStaffTest {
    @get:Rule
    val standIn = StandInRule()
    private val guest = ClinicRepository(StandIn.api(null))
    private val day = ClinicDates.addDays(ClinicDates.today(), 2)

    /**
     * Returns the ApiException message; the test fails if the call succeeds or throws another
     * type.
     */
    private fun fails(call: suspend () -> Unit): String? =
        assertThrows(ApiException::class.java) { runBlocking { call() } }.message

    /** A new doctor working every day from [start] to [end]: his days are no other test's. */
    private suspend fun newDoctor(start: String, end: String): ClinicRepository {
        val phone = StandIn.newPhone()
        guest.registerDoctor(RegisterDoctorRequest("Omar", "Saleh", "dr$phone@clinic.test", phone, "doctor1"))
        // Logs in as the new doctor; entries 1..7 cover every weekday, so day is a working day
        // whatever today is.
        return StandIn.repo("dr$phone@clinic.test", "doctor1")
            .also { it.updateDoctorSchedule((1..7).map { d -> ScheduleTemplateEntry(d, start, end, true) }) }
    }

    private suspend fun newPatient(first: String = "Rami", last: String = "Nasser", address: String? = null) =
        guest.register(RegisterRequest(first, last, StandIn.newPhone(), "secret1", address = address)).user

    @Test
    fun staffSignUpWeeklyScheduleAndDayChanges() = runBlocking {
        assertEquals(SignupConfigResponse(doctorSignupEnabled = true, doctorSignupCodeRequired = false), guest.signupConfig())
        val phone = StandIn.newPhone()
        val secretary = guest.registerSecretary(RegisterSecretaryRequest("Nora", "Adel", "sec$phone@clinic.test", phone, "secret1"))
        assertEquals("secretary", secretary.user.role)
        assertEquals(secretary.user.id, guest.login(phone, "secret1").user.id)
        assertEquals("Wrong e-mail/phone or password", fails { guest.login(phone, "secret2") })

        val doctor = newDoctor("10:00", "12:00")
        assertEquals(List(7) { ScheduleTemplateEntry(it + 1, "10:00", "12:00", true) }, doctor.doctorSchedule().schedule)
        // 10:00 to 12:00 in half-hour steps gives four slot starts; 12:00 is the end, not a start.
        assertEquals(listOf("10:00", "10:30", "11:00", "11:30"), doctor.daySlots(day).slots.map { it.start })

        val longer = doctor.updateDay(day, DayUpdateRequest(startTime = "08:00", capacityTotal = 10, walkinReserved = 4))
        // Moving the start to 08:00 gives 08:00 to 12:00, which is eight half-hour slots.
        assertEquals(8, longer.slots.size)
        // 10 total minus 4 kept for walk-ins leaves 6 online places.
        assertEquals(6, longer.onlineCapacity)
        val blocked = doctor.updateDay(day, DayUpdateRequest(blockFrom = "11:00"))
        // Blocking from 11:00 marks the last two of the eight slots, 11:00 and 11:30.
        assertEquals(List(6) { "free" } + listOf("blocked", "blocked"), blocked.slots.map { it.status })
        val patient = newPatient().id
        assertEquals("This slot is blocked", fails { doctor.bookWalkIn(patient, day, "11:30") })
        val closed = doctor.updateDay(day, DayUpdateRequest(status = "closed"))
        assertEquals("closed" to false, closed.status to closed.available)
        // Once the day is closed, even the free 08:00 slot is refused.
        assertEquals("This day is closed", fails { doctor.bookWalkIn(patient, day, "08:00") })
    }

    @Test
    fun patientSearchRecordBookingsMovesAndStatuses() = runBlocking {
        val doctor = newDoctor("09:00", "13:00")
        // A six-digit tag unique to this run makes the surname match only these two patients.
        val tag = StandIn.newPhone().takeLast(6)
        val yara = newPatient("Yara", "Zed$tag", address = "5 Cedar Road")
        val omar = newPatient("Omar", "Zed$tag")
        // The query matches regardless of case and surrounding spaces, and the results come back
        // in registration order.
        assertEquals(listOf(yara.id, omar.id), doctor.searchPatients("  ZED$tag ").patients.map { it.id })
        assertEquals(listOf(yara.id), doctor.searchPatients(name = "yara zed$tag").patients.map { it.id })
        assertEquals(listOf(omar.id), doctor.searchPatients(phone = omar.phone).patients.map { it.id })
        assertEquals("Yara Zed$tag" to "5 Cedar Road", doctor.patient(yara.id).let { it.full_name to it.address })

        val walkIn = doctor.bookWalkIn(yara.id, day, "09:00").appointment
        val online = doctor.bookFor(omar.id, day, "09:00", "online").appointment
        assertEquals("walkin" to "online", walkIn.kind to online.kind)
        doctor.bookFor(newPatient().id, day, "09:00", "online")
        // One walk-in and two online bookings fill the 09:00 slot, so a fourth booking is refused.
        assertEquals("This slot is full", fails { doctor.bookWalkIn(newPatient().id, day, "09:00") })
        val sheet = doctor.daySlots(day)
        assertEquals("full" to 3, sheet.slots[0].status to sheet.slots[0].bookedCount)
        // Of the three bookings at 09:00, one is a walk-in and two are online.
        assertEquals(1 to 2, sheet.confirmedWalkin to sheet.confirmedOnline)

        assertEquals("10:30", doctor.move(online.id, day, "10:30").appointment.slot_start)
        assertEquals("confirmed", doctor.confirmAppointment(walkIn.id).appointment.status)
        doctor.setStatus(walkIn.id, "completed")
        assertEquals(listOf("completed"), doctor.patientAppointments(yara.id).appointments.map { it.status })
        // Only the online appointment moved to 10:30 starts after 10:00; the completed walk-in and
        // the other online booking are at 09:00, so the count is 1.
        assertEquals(1, doctor.cancelAfter(day, "10:00"))
        assertEquals(listOf("10:30" to "cancelled"), doctor.patientAppointments(omar.id).appointments.map { it.slot_start to it.status })
        // A cancelled appointment can be neither reopened nor cancelled again.
        assertEquals("A cancelled appointment cannot be reopened", fails { doctor.setStatus(online.id, "scheduled") })
        assertEquals("This appointment is already cancelled", fails { doctor.cancel(online.id) })
    }

    @Test
    fun aPatientsDocumentsAndTheOfficeLocation() = runBlocking {
        val patient = guest.register(RegisterRequest("Hana", "Saidi", StandIn.newPhone(), "secret1"))
        val own = ClinicRepository(StandIn.api(patient.accessToken))
        val scan = "%PDF-1.4 scan".toByteArray()
        val doc = own.uploadDocument("scan.pdf", "application/pdf", scan)
        val secretary = StandIn.repo()
        assertEquals(listOf("scan.pdf"), secretary.listDocuments(patient.user.id).map { it.original_name })
        assertArrayEquals(scan, secretary.downloadDocument(doc.id))
        own.deleteDocument(doc.id)
        assertEquals(emptyList<Any>(), secretary.listDocuments(patient.user.id))
        assertEquals("Could not download the document (404)", fails { secretary.downloadDocument(doc.id) })

        // The current location is saved first, so the finally can restore it for other tests on
        // the shared server.
        val office = guest.officeLocation()
        try {
            // Latitude 95 is outside the range of -90 to 90.
            assertEquals("Coordinates out of range", fails { secretary.updateOfficeLocation("3 Olive Lane", 95.0, 3.0) })
            // A null longitude is accepted and comes back null.
            val moved = OfficeLocation("3 Olive Lane", 35.7, null)
            assertEquals(moved, secretary.updateOfficeLocation("3 Olive Lane", 35.7, null))
            assertEquals(moved, guest.officeLocation())
        } finally {
            secretary.updateOfficeLocation(office.address, office.latitude, office.longitude)
        }
    }
}
