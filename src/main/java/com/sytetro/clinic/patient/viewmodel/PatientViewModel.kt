/*
 * Runs the patient side of the clinic app: sign-in and registration, choosing a doctor, day and
 * slot to book, appointment lists and queue status, secretary messaging, medical documents,
 * profile editing and directions to the office. Form fields and flags are Compose state, and
 * server lists sit in private MutableStateFlows exposed read-only. Almost every action launches in
 * viewModelScope, calls ClinicRepository, writes the result back, and reports failures through
 * notice, authError or profileError. Many loads return early unless SessionManager holds a
 * logged-in session, so login and register save the session before starting them. From
 * construction, an event-stream loop and a 20-second poll keep reloading appointments, and
 * loadAllAppointments compares each status with the last one seen to raise local notifications.
 */
package com.sytetro.clinic.patient.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.sytetro.clinic.common.R
import com.sytetro.clinic.common.network.ApiException
import com.sytetro.clinic.common.network.AppointmentDto
import com.sytetro.clinic.common.network.ConversationDto
import com.sytetro.clinic.common.network.DaySlotsResponse
import com.sytetro.clinic.common.network.DaySummary
import com.sytetro.clinic.common.network.DoctorDto
import com.sytetro.clinic.common.network.DocumentDto
import com.sytetro.clinic.common.network.MessageDto
import com.sytetro.clinic.common.network.QueueResponse
import com.sytetro.clinic.common.network.RegisterRequest
import com.sytetro.clinic.common.network.SseClient
import com.sytetro.clinic.common.network.UpdateProfileRequest
import com.sytetro.clinic.common.network.toSession
import com.sytetro.clinic.common.push.UiNotifications
import com.sytetro.clinic.common.repository.ClinicRepository
import com.sytetro.clinic.common.session.AppLocale
import com.sytetro.clinic.common.session.SessionManager
import com.sytetro.clinic.common.util.ClinicDates
import com.sytetro.clinic.common.util.ClinicMaps
import com.sytetro.clinic.common.util.ClinicTimes
import com.sytetro.clinic.common.util.DocumentFiles

import java.util.Collections
import java.util.LinkedHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONObject

class PatientViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The Application context, used for string lookup, the content resolver, session storage and
     * notifications; it lives as long as the view model itself.
     */
    internal val context = app
    internal val repo = ClinicRepository()

    // appointment booked just now, shown until dismissed
    var bookedConfirmation by mutableStateOf<BookedConfirmation?>(null)
        /**
         * Only book() fills this, on success, and dismissBookedConfirmation() clears it; the UI
         * cannot write it directly.
         */
        private set

    fun dismissBookedConfirmation() { bookedConfirmation = null }

    // auth form entries
    var loginEmail by mutableStateOf("")
    var loginPassword by mutableStateOf("")
    var regFirstName by mutableStateOf("")
    var regLastName by mutableStateOf("")
    var regPhone by mutableStateOf("")
    var regEmail by mutableStateOf("")
    var regAddress by mutableStateOf("")
    var regBirthDate by mutableStateOf("")
    var regPassword by mutableStateOf("")
    var regPasswordConfirm by mutableStateOf("")
    /**
     * Sent unchanged as the gender field of RegisterRequest.
     */
    var regGender by mutableStateOf("female")
    /**
     * Shared by login() and register(): set when the request starts, cleared in finally whatever
     * the outcome.
     */
    var authLoading by mutableStateOf(false)
    var authError by mutableStateOf<String?>(null)

    // booking state
    private val _days = MutableStateFlow<List<DaySummary>>(emptyList())
    /**
     * Day summaries for the 14-day window that loadDays() requests.
     */
    val days = _days.asStateFlow()
    /**
     * Holds a date string that is matched against DaySummary.date. selectDate() sets it, and
     * selectDoctor() clears it so that loadDays() picks a new day.
     */
    var selectedDate by mutableStateOf<String?>(null)
    private val _day = MutableStateFlow<DaySlotsResponse?>(null)
    /**
     * Slots for selectedDate, replaced only when a daySlots call succeeds.
     */
    val day = _day.asStateFlow()

    private val _doctors = MutableStateFlow<List<DoctorDto>>(emptyList())
    val doctors = _doctors.asStateFlow()
    var selectedDoctorId by mutableStateOf<Long?>(null)
        /**
         * Set by loadDoctors() (first doctor, only while nothing is chosen) and by selectDoctor().
         * It is passed to days, daySlots and book as it stands, null included.
         */
        private set

    // appointments
    private val _appointments = MutableStateFlow<List<AppointmentDto>>(emptyList())
    /**
     * Appointments from today onward, filled by loadAppointments().
     */
    val appointments = _appointments.asStateFlow()

    // queue status
    private val _queueStatus = MutableStateFlow<QueueResponse?>(null)
    val queueStatus = _queueStatus.asStateFlow()

    /**
     * Failures are dropped here with no notice, so the previous queue status stays on screen.
     */
    fun loadQueueStatus() {
        if (!SessionManager.current.isLoggedIn) return
        viewModelScope.launch { runCatching { repo.queueStatus() }.onSuccess { _queueStatus.value = it } }
    }

    private val _allAppointments = MutableStateFlow<List<AppointmentDto>>(emptyList())
    /**
     * Appointments from one year back onward. Besides being shown, this load is what feeds the
     * status-change notifications.
     */
    val allAppointments = _allAppointments.asStateFlow()

    // messaging — secretary
    private val _conversations = MutableStateFlow<List<ConversationDto>>(emptyList())
    val conversations = _conversations.asStateFlow()
    private val _thread = MutableStateFlow<List<MessageDto>>(emptyList())
    val thread = _thread.asStateFlow()
    /**
     * The conversation whose messages are in thread. Event-stream message events reload it only
     * while it is non-null.
     */
    var activeThread by mutableStateOf<ConversationDto?>(null)
    var draft by mutableStateOf("")
    /**
     * Blocks a second sendDraft() while one is in flight.
     */
    var sending by mutableStateOf(false)

    // medical documents
    private val _documents = MutableStateFlow<List<DocumentDto>>(emptyList())
    val documents = _documents.asStateFlow()
    /**
     * Guard flag: uploadDocument() returns at once while it is true.
     */
    var uploading by mutableStateOf(false)
    // 0..1 while uploading, null when idle
    var uploadProgress by mutableStateOf<Float?>(null)
    // image currently shown full-screen, cleared by clearPreview()
    var previewImage by mutableStateOf<Bitmap?>(null)
    var previewName by mutableStateOf<String?>(null)

    /**
     * Guards book() against a second tap while a booking request is pending.
     */
    var busy by mutableStateOf(false)
    /**
     * Single status line shared by most actions. The latest writer wins, and it stays until
     * dismissNotice().
     */
    var notice by mutableStateOf<String?>(null)
    // Clinic office address; replaced by the server value once loaded
    var officeAddress by mutableStateOf("شارع النخيل 12 - المدينة")
    // office coordinates, null until fetched
    var officeLatitude by mutableStateOf<Double?>(null)
    var officeLongitude by mutableStateOf<Double?>(null)
    // true while resolving the office location before opening an itinerary
    var officeBusy by mutableStateOf(false)

    // patient profile editing
    var profileFirstName by mutableStateOf("")
    var profileLastName by mutableStateOf("")
    var profilePhone by mutableStateOf("")
    var profileEmail by mutableStateOf("")
    var profileAddress by mutableStateOf("")
    var profileBirthDate by mutableStateOf("")
    var profileGender by mutableStateOf("female")
    var profileBusy by mutableStateOf(false)
    var profileError by mutableStateOf<String?>(null)

    /**
     * Read from the session on each access. It is empty when no session or name is stored.
     */
    val fullName: String get() = SessionManager.current.fullName.orEmpty()

    /**
     * An ApiException shows its own message. Any other exception, including the
     * TimeoutCancellationException from withTimeout, shows the localized cannot-reach-server text.
     */
    private fun Exception.authFailure() {
        authError = if (this is ApiException) message
            else AppLocale.string(context, R.string.err_cannot_reach_server)
    }

    /**
     * Same mapping as authFailure but written to notice. It is internal so that other code in the
     * module can report through it.
     */
    internal fun Exception.actionFailure() {
        notice = if (this is ApiException) message
            else AppLocale.string(context, R.string.err_cannot_reach_server)
    }

    /**
     * Validates locally first and returns without a request when the identity or password is
     * blank. Otherwise the coroutine signs in, saves the session, starts the data loads and calls
     * onSuccess.
     */
    fun login(onSuccess: () -> Unit) {
        // email or phone number
        val identity = loginEmail.trim()
        if (identity.isBlank()) {
            authError = context.getString(R.string.register_phone_required); return
        }
        if (loginPassword.isBlank()) { authError = context.getString(R.string.common_password); return }
        viewModelScope.launch {
            authLoading = true; authError = null
            try {
                // The 15-second limit covers the login call, the session save and onSuccess. Each
                // load launches its own coroutine in viewModelScope, so the loads themselves are
                // not bound by it.
                withTimeout(15_000) {
                    val response = repo.login(identity, loginPassword)
                    // Must come before the loads: loadAppointments, loadAllAppointments and
                    // loadQueueStatus return early unless the session is logged in.
                    SessionManager.save(context, response.toSession())
                    loadDoctors(); loadDays(); loadOffice(); loadProfile()
                    loadAppointments()
                    loadAllAppointments()
                    loadQueueStatus()
                    onSuccess()
                }
            } catch (e: Exception) { e.authFailure() } finally { authLoading = false }
        }
    }

    /**
     * Checks run in this order and only the first failure is shown. For example, a one-letter last
     * name reports the last-name error even if the phone is also too short. Password strength is
     * not checked, only that the two entries match.
     */
    fun register(onSuccess: () -> Unit) {
        profileError = null
        if (regLastName.trim().length < 2) {
            authError = context.getString(R.string.register_last_name_required); return
        }
        if (regFirstName.trim().length < 2) {
            authError = context.getString(R.string.register_first_name_required); return
        }
        if (regPhone.trim().length < 6) {
            authError = context.getString(R.string.register_phone_required); return
        }
        if (regPassword != regPasswordConfirm) {
            authError = context.getString(R.string.register_password_mismatch); return
        }
        viewModelScope.launch {
            authLoading = true; authError = null
            try {
                withTimeout(15_000) {
                    // Blank optional fields (email, address, birth date) are sent as null rather
                    // than as empty strings.
                    val response = repo.register(RegisterRequest(
                        firstName = regFirstName.trim(), lastName = regLastName.trim(),
                        phone = regPhone.trim(),
                        email = regEmail.trim().ifBlank { null },
                        address = regAddress.trim().ifBlank { null },
                        gender = regGender,
                        birthDate = regBirthDate.trim().ifBlank { null },
                        password = regPassword))
                    SessionManager.save(context, response.toSession())
                    // After registration only doctors, days, office and profile are loaded; the
                    // appointment lists and queue status are left for later reloads.
                    loadDoctors(); loadDays(); loadOffice(); loadProfile()
                    onSuccess()
                }
            } catch (e: Exception) { e.authFailure() } finally { authLoading = false }
        }
    }

    /** Loads the current patient's profile and pre-fills the edit fields. */
    fun loadProfile() {
        // Fills the edit fields from the server copy. The address, birth date and gender come from
        // the patient part of the response, and a missing patient part gives empty strings and
        // "female".
        viewModelScope.launch {
            runCatching { repo.me() }
                .onSuccess { resp ->
                    profileFirstName = resp.user.first_name.orEmpty()
                    profileLastName = resp.user.last_name.orEmpty()
                    profilePhone = resp.user.phone.orEmpty()
                    profileEmail = resp.user.email.orEmpty()
                    profileAddress = resp.patient?.address.orEmpty()
                    // Keeps only the first ten characters, so a timestamp shaped like
                    // YYYY-MM-DDThh:mm:ss becomes YYYY-MM-DD for the date field.
                    profileBirthDate = resp.patient?.birth_date?.take(10).orEmpty()
                    profileGender = resp.patient?.gender ?: "female"
                    profileError = null
                }
                .onFailure { profileError = (it as Exception).message }
        }
    }

    /**
     * Same name and phone rules as register(); the first failing check sets profileError and
     * nothing is sent.
     */
    fun saveProfile() {
        profileError = null
        if (profileLastName.trim().length < 2) {
            profileError = context.getString(R.string.register_last_name_required); return
        }
        if (profileFirstName.trim().length < 2) {
            profileError = context.getString(R.string.register_first_name_required); return
        }
        if (profilePhone.trim().length < 6) {
            profileError = context.getString(R.string.register_phone_required); return
        }
        // Set before the launch so the UI can disable saving at once. The finally block clears it
        // whatever the result.
        profileBusy = true
        viewModelScope.launch {
            try {
                val resp = repo.updateProfile(
                    UpdateProfileRequest(
                        firstName = profileFirstName.trim(),
                        lastName = profileLastName.trim(),
                        phone = profilePhone.trim(),
                        email = profileEmail.trim().ifBlank { null },
                        address = profileAddress.trim().ifBlank { null },
                        gender = profileGender,
                        birthDate = profileBirthDate.trim().ifBlank { null },
                    )
                )
                // The stored session is rebuilt from the returned user together with the current
                // session. The fields are then re-fetched so that they show what the server kept.
                SessionManager.save(context, resp.user.toSession(SessionManager.current))
                notice = context.getString(R.string.profile_saved_notice)
                loadProfile()
            } catch (e: Exception) {
                // Unlike loadProfile(), only ApiException messages are shown; any other failure
                // shows the generic cannot-reach-server text.
                profileError = (e as? ApiException)?.message
                    ?: context.getString(R.string.err_cannot_reach_server)
            } finally { profileBusy = false }
        }
    }

    /**
     * The refresh token is read before launching, while the session still holds it.
     */
    fun logout() {
        val refresh = SessionManager.current.refreshToken
        viewModelScope.launch {
            // A failed or skipped server logout is swallowed, so the local session is cleared in
            // every case.
            runCatching { if (!refresh.isNullOrEmpty()) repo.logout(refresh) }
            // Resetting these makes the next login's first full load a fresh baseline, so it is
            // not compared with this account's statuses.
            knownStatuses.clear(); initialStatusLoaded = false
            SessionManager.clear(context)
        }
    }

    /**
     * Restarts every load. The refresh notice is set at once, before any of the launched requests
     * finish.
     */
    fun reload() {
        loadDoctors()
        loadDays()
        // Re-fetches the slots of the current day. loadDays() may also call selectDate when it
        // finishes, so the slots can be requested twice.
        selectedDate?.let { selectDate(it) }
        loadOffice()
        if (SessionManager.current.isLoggedIn) {
            loadAppointments(); loadAllAppointments(); loadQueueStatus()
        }
        notice = context.getString(R.string.refresh_success)
    }

    /** Opens the secretary conversation directly. */
    fun contactSecretary() {
        // Refreshes the conversation list and opens the first conversation whose other party has
        // the role "secretary". If none is found, nothing opens and no notice is shown.
        viewModelScope.launch {
            try {
                val resp = repo.conversations()
                _conversations.value = resp.conversations
                val secretary = resp.conversations.find { it.other.role == "secretary" }
                if (secretary != null) openThread(secretary)
            } catch (e: Exception) { e.actionFailure() }
        }
    }

    /**
     * Keeps the current address when the server sends a blank one, and keeps earlier coordinates
     * when a new one is null.
     */
    fun loadOffice() {
        viewModelScope.launch {
            runCatching { repo.officeLocation() }
                .onSuccess { loc ->
                    if (loc.address.isNotBlank()) officeAddress = loc.address
                    loc.latitude?.let { officeLatitude = it }
                    loc.longitude?.let { officeLongitude = it }
                }
                .onFailure { (it as Exception).actionFailure() }
        }
    }

    /**
     * Opens turn-by-turn navigation to the clinic. The office location is fetched fresh;
     * a missing coordinate or blank address falls back to the values from loadOffice().
     */
    fun openItinerary() {
        // officeBusy drops repeated taps until the fetch and the maps launch finish.
        if (officeBusy) return
        officeBusy = true
        viewModelScope.launch {
            try {
                val loc = repo.officeLocation()
                // Fresh values win and stored ones fill the gaps. For example, a null latitude
                // with a stored latitude from loadOffice() uses the stored one, which may itself
                // still be null.
                val lat = loc.latitude ?: officeLatitude
                val lng = loc.longitude ?: officeLongitude
                val address = loc.address.ifBlank { officeAddress }
                // openDirections reports false when it could not open directions; that case is
                // shown as a notice rather than an error.
                if (!ClinicMaps.openDirections(context, lat, lng, address)) {
                    notice = context.getString(R.string.itinerary_not_available)
                }
            } catch (e: Exception) {
                e.actionFailure()
            } finally {
                officeBusy = false
            }
        }
    }

    /** Searches [query] in a maps app. */
    fun pickClinicInMaps(query: String) {
        // Runs synchronously with no network call, so there is no busy flag or coroutine.
        if (!ClinicMaps.openSearch(context, query)) {
            notice = context.getString(R.string.itinerary_not_available)
        }
    }

    /**
     * Replaces the doctor list but keeps an existing selection. The first doctor becomes the
     * default only while none is chosen, and an empty list leaves it null.
     */
    fun loadDoctors() {
        viewModelScope.launch {
            runCatching { repo.doctors() }
                .onSuccess {
                    _doctors.value = it
                    if (selectedDoctorId == null) selectedDoctorId = it.firstOrNull()?.id
                }
                .onFailure { (it as Exception).actionFailure() }
        }
    }

    /**
     * Choosing the same doctor again does nothing. Otherwise the date is cleared so that
     * loadDays() selects the first available day for the new doctor.
     */
    fun selectDoctor(id: Long) {
        if (selectedDoctorId == id) return
        selectedDoctorId = id
        selectedDate = null
        loadDays()
    }

    /**
     * Requests today through today plus 14 days for the selected doctor, then chooses which day's
     * slots to show.
     */
    fun loadDays() {
        viewModelScope.launch {
            try {
                val from = ClinicDates.today()
                val to = ClinicDates.addDays(from, 14)
                val resp = repo.days(from, to, selectedDoctorId)
                _days.value = resp.days
                // The current date is kept if it is still among the returned days; otherwise the
                // first returned day is taken. An empty list yields null, which selectDate
                // ignores, so the old slots stay in day.
                val nextDay = selectedDate?.takeUnless { d -> resp.days.none { it.date == d } }
                    ?: resp.days.firstOrNull()?.date
                selectDate(nextDay)
            } catch (e: Exception) { e.actionFailure() }
        }
    }

    /**
     * Null is ignored. selectedDate changes before the fetch, so the UI moves at once, while day
     * keeps the previous slots until the request succeeds.
     */
    fun selectDate(date: String?) {
        if (date == null) return
        selectedDate = date
        viewModelScope.launch {
            runCatching { repo.daySlots(date, selectedDoctorId) }
                .onSuccess { _day.value = it }
                .onFailure { (it as Exception).actionFailure() }
        }
    }

    /**
     * Books the slot starting at [slotStart] on the selected date with the selected doctor.
     * [slotEnd] and [arrivalLeadMinutes] only feed the confirmation shown to the patient;
     * failures are shown as a notice.
     */
    fun book(slotStart: String, slotEnd: String, arrivalLeadMinutes: Int) {
        // Booking needs a selected date and no booking already in flight.
        val date = selectedDate ?: return
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                val response = repo.book(date, slotStart, selectedDoctorId)
                val a = response.appointment
                // The lead is passed negated, so a 15-minute lead shifts slotStart 15 minutes
                // earlier to give the arrival time.
                val arrivalTime = ClinicTimes.shift(slotStart, -arrivalLeadMinutes)
                // The server's appointment fields are preferred, falling back to the requested
                // times, the session name and a non-blank profile phone.
                bookedConfirmation = BookedConfirmation(
                    id = a.id,
                    date = a.date,
                    slotStart = a.slot_start ?: slotStart,
                    slotEnd = a.slot_end ?: slotEnd,
                    arrivalTime = arrivalTime,
                    arrivalLeadMinutes = arrivalLeadMinutes,
                    patientName = a.patient_name ?: fullName,
                    patientPhone = a.patient_phone ?: profilePhone.ifBlank { null },
                )
                notice = AppLocale.string(
                    context,
                    R.string.appt_booked_interval_fmt,
                    ClinicTimes.label(slotStart), ClinicTimes.label(slotEnd),
                    ClinicTimes.label(arrivalTime), arrivalLeadMinutes
                )
                // Reloads the day's slots so the booked one no longer shows as free, then
                // refreshes the lists and queue status.
                selectDate(date)
                loadAppointments()
                loadAllAppointments()
                loadQueueStatus()
            } catch (e: Exception) {
                e.actionFailure()
                // Slots are reloaded after a failed booking too, so the list matches the server
                // again.
                selectDate(date)
            } finally { busy = false }
        }
    }

    /**
     * On success records the cancellation, shows a notice, and refreshes the lists, queue status
     * and the selected day's slots.
     */
    fun cancelAppointment(id: Long) {
        viewModelScope.launch {
            try {
                repo.cancel(id)
                // The patient's own cancellation is no news from the clinic: the reload must not notify it.
                knownStatuses[id] = "cancelled"
                notice = AppLocale.string(context, R.string.appt_cancelled_notice)
                loadAppointments()
                loadAllAppointments()
                loadQueueStatus()
                // Refreshes the slots so the freed one can show as available again.
                selectedDate?.let { selectDate(it) }
            } catch (e: Exception) { e.actionFailure() }
        }
    }

    /**
     * Lists appointments starting today; a failure keeps the previous list and shows a notice.
     */
    fun loadAppointments() {
        if (!SessionManager.current.isLoggedIn) return
        viewModelScope.launch {
            runCatching { repo.myAppointments(ClinicDates.today()) }
                .onSuccess { _appointments.value = it.appointments }
                .onFailure { (it as Exception).actionFailure() }
        }
    }

    /**
     * Appointments from one year back onward; notifies about status changes
     * seen since the previous load.
     */
    fun loadAllAppointments() {
        // The start date is today shifted back 365 days; the results also drive the change
        // notifications below.
        if (!SessionManager.current.isLoggedIn) return
        viewModelScope.launch {
            runCatching { repo.myAppointments(ClinicDates.addDays(ClinicDates.today(), -365)) }
                .onSuccess { resp ->
                    val list = resp.appointments
                    _allAppointments.value = list
                    // The first successful load after creation or logout only records a baseline,
                    // so existing appointments raise no notifications.
                    if (initialStatusLoaded) {
                        for (a in list) {
                            val prev = knownStatuses[a.id]
                            // Only known ids whose status changed are considered. A new id (prev
                            // null) is recorded silently.
                            if (prev != null && prev != a.status) {
                                // Scheduled to confirmed notifies a confirmation. Any status other
                                // than cancelled turning into cancelled notifies a cancellation.
                                // Other changes, such as confirmed back to scheduled, are only
                                // recorded.
                                if (prev == "scheduled" && a.status == "confirmed") {
                                    UiNotifications.notify(
                                        context, UiNotifications.nextId("confirmed_${a.id}"),
                                        AppLocale.string(context, R.string.notif_appt_confirmed_title),
                                        AppLocale.string(context, R.string.notif_appt_confirmed_body),
                                        mapOf("appointmentId" to a.id.toString(), "type" to "appt_confirmed"))
                                } else if (prev != "cancelled" && a.status == "cancelled") {
                                    UiNotifications.notify(
                                        context, UiNotifications.nextId("cancelled_${a.id}"),
                                        AppLocale.string(context, R.string.notif_appt_cancelled_title),
                                        AppLocale.string(context, R.string.notif_appt_cancelled_body),
                                        mapOf("appointmentId" to a.id.toString(), "type" to "appt_cancelled"))
                                }
                            }
                            // Recorded after the comparison so the same change is not notified
                            // again on the next poll. Ids that leave the list stay in the map.
                            knownStatuses[a.id] = a.status
                        }
                    } else {
                        for (a in list) knownStatuses[a.id] = a.status
                        initialStatusLoaded = true
                    }
                }
                .onFailure { (it as Exception).actionFailure() }
        }
    }

    // ---- secretary messaging ----

    fun openMessages() { loadConversations() }

    /**
     * Does nothing while logged out; a failure keeps the old list and shows a notice.
     */
    fun loadConversations() {
        if (!SessionManager.current.isLoggedIn) return
        viewModelScope.launch {
            runCatching { repo.conversations() }
                .onSuccess { _conversations.value = it.conversations }
                .onFailure { (it as Exception).actionFailure() }
        }
    }

    // ---- SSE real-time listener ----

    init {
        // Starts the public loads straight away; the appointment lists and queue status only start
        // when a session already exists.
        loadDoctors()
        loadDays()
        loadOffice()
        if (SessionManager.current.isLoggedIn) {
            loadAppointments(); loadAllAppointments(); loadQueueStatus()
        }
        // Listens to server events while logged in, retrying 5s after the stream ends.
        viewModelScope.launch {
            // Runs for the whole life of viewModelScope and stops only when the view model is
            // cleared.
            while (isActive) {
                if (SessionManager.current.isLoggedIn) {
                    // The first handler ignores its argument and refreshes the conversation list,
                    // plus the open thread if any. The second handler parses the payload as an
                    // appointment notification.
                    SseClient.listen(
                        { _ ->
                            loadConversations()
                            if (activeThread != null) loadThread()
                        },
                        { _, payload ->
                            try {
                                val json = JSONObject(payload)
                                // Only "appt_confirmed" selects the confirmation texts; any other
                                // kind, blank included, falls back to the cancellation texts.
                                val kind = json.optString("kind")
                                val title = json.optString("title").ifBlank {
                                    if (kind == "appt_confirmed") AppLocale.string(context, R.string.notif_appt_confirmed_title)
                                    else AppLocale.string(context, R.string.notif_appt_cancelled_title)
                                }
                                val body = json.optString("body").ifBlank {
                                    if (kind == "appt_confirmed") AppLocale.string(context, R.string.notif_appt_confirmed_body)
                                    else AppLocale.string(context, R.string.notif_appt_cancelled_body)
                                }
                                // Every value in data is turned into a string with optString, so
                                // the map can be passed to UiNotifications unchanged.
                                val dataJson = json.optJSONObject("data")
                                val data = LinkedHashMap<String, String>()
                                if (dataJson != null) {
                                    val keys = dataJson.keys()
                                    while (keys.hasNext()) {
                                        val key = keys.next()
                                        data[key] = dataJson.optString(key)
                                    }
                                }
                                UiNotifications.notify(
                                    context,
                                    UiNotifications.nextId(data["appointmentId"] ?: System.currentTimeMillis().toString()),
                                    title, body, data)
                                // Told already: the reload records the new status without a second notification.
                                data["appointmentId"]?.toLongOrNull()?.let { knownStatuses.remove(it) }
                                loadAppointments()
                                loadAllAppointments()
                            } catch (e: Exception) {
                                loadAppointments()
                                loadAllAppointments()
                            }
                        }
                    )
                }
                // Waits five seconds after the stream returns, or between checks while logged out,
                // so a new login is noticed within about five seconds.
                delay(5_000)
            }
        }
        // Polls every 20s in addition to SSE.
        viewModelScope.launch {
            while (isActive) {
                // The delay comes first, so the first poll runs 20 seconds after creation.
                delay(20_000)
                if (SessionManager.current.isLoggedIn) {
                    loadAppointments()
                    loadAllAppointments()
                }
            }
        }
    }

    // last seen status per appointment id, to detect changes between loads
    // (the event stream's thread writes it too)
    private val knownStatuses: MutableMap<Long, String> = Collections.synchronizedMap(LinkedHashMap())
    /**
     * False until the first successful loadAllAppointments; logout() resets it.
     */
    private var initialStatusLoaded = false

    /** Makes [conversation] the active thread and loads its messages. */
    fun openThread(conversation: ConversationDto) {
        // The thread is set first because loadThread() reads activeThread.
        activeThread = conversation
        loadThread()
    }

    fun closeThread() {
        activeThread = null
        // Emptied so that the next conversation opened does not show these messages before its own
        // load returns.
        _thread.value = emptyList()
        loadConversations()
    }

    fun loadThread() {
        // Returns quietly when there is no active thread or the other party has no id.
        val convo = activeThread ?: return
        val userId = convo.other?.id ?: return
        viewModelScope.launch {
            runCatching { repo.messageThread(userId) }
                .onSuccess { resp ->
                    _thread.value = resp.messages
                    // Each successful thread load also refreshes the conversation list.
                    loadConversations()
                }
                .onFailure { (it as Exception).actionFailure() }
        }
    }

    /**
     * Ignores a blank draft and returns while a send is in flight. The text is trimmed before
     * sending.
     */
    fun sendDraft() {
        val convo = activeThread ?: return
        val userId = convo.other?.id ?: return
        val text = draft.trim()
        if (text.isEmpty() || sending) return
        sending = true
        viewModelScope.launch {
            try {
                repo.sendMessage(userId, text)
                // Cleared only after a successful send, so a failed message stays in the field for
                // another try.
                draft = ""
                loadThread()
            } catch (e: Exception) { e.actionFailure() }
            finally { sending = false }
        }
    }

    // ---- medical documents ----

    fun openDocuments() { loadDocuments() }

    /**
     * Replaces the list on success; a failure keeps the old list and shows a notice.
     */
    fun loadDocuments() {
        viewModelScope.launch {
            runCatching { repo.listDocuments() }
                .onSuccess { _documents.value = it }
                .onFailure { (it as Exception).actionFailure() }
        }
    }

    /** Uploads a picked file, rejecting ones known to be larger than 20 MiB. */
    fun uploadDocument(uri: Uri) {
        // A second pick is ignored while an upload is running.
        if (uploading) return
        viewModelScope.launch {
            uploading = true
            uploadProgress = 0f
            try {
                val fileName = DocumentFiles.displayName(context, uri)
                    ?: context.getString(R.string.common_unknown)
                // The content resolver's type is tried first; the file-extension lookup is only a
                // fallback.
                val mime = context.contentResolver.getType(uri) ?: mimeTypeFor(fileName)
                val size = DocumentFiles.size(context, uri)
                // unknown size is allowed through; 20 MiB limit
                if (size != null && size > 20_971_520L) {
                    notice = context.getString(R.string.doc_too_large); return@launch
                }
                // Reading runs on the IO dispatcher. A null result becomes an ApiException so that
                // actionFailure shows its read-failed message.
                val bytes = withContext(Dispatchers.IO) { readDocumentBytes(uri) }
                    ?: throw ApiException(context.getString(R.string.doc_read_failed))

                // The callback writes each progress value into uploadProgress, which the UI reads
                // in the 0..1 range.
                repo.uploadDocument(fileName, mime, bytes) { uploadProgress = it }

                // Success shows a notice and reloads the list so the new document appears.
                notice = context.getString(R.string.doc_uploaded_notice)
                loadDocuments()
            } catch (e: Exception) { e.actionFailure() }
            finally {
                uploading = false
                uploadProgress = null
            }
        }
    }

    /** Downloads [document] and shows it as a full-screen preview. */
    fun viewDocument(document: DocumentDto) {
        // Downloads the bytes, decodes them as a bitmap, and stores it with the document's
        // original name for the full-screen view.
        viewModelScope.launch {
            try {
                val bytes = repo.downloadDocument(document.id)
                previewImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                previewName = document.original_name
            } catch (e: Exception) { e.actionFailure() }
        }
    }

    /**
     * Clears both the image and the name so that no preview is shown.
     */
    fun clearPreview() {
        previewImage = null
        previewName = null
    }

    /**
     * On success shows a notice and reloads the list; on failure the list is left as it was.
     */
    fun deleteDocument(id: Long) {
        viewModelScope.launch {
            try {
                repo.deleteDocument(id)
                notice = context.getString(R.string.doc_deleted_notice)
                loadDocuments()
            } catch (e: Exception) { e.actionFailure() }
        }
    }

    /**
     * Matches the text after the last dot, ignoring case. "Scan.PDF" gives "pdf" and so
     * application/pdf, while a name with no dot gives "" and falls to application/octet-stream.
     */
    private fun mimeTypeFor(fileName: String): String = when (fileName.substringAfterLast('.', "").lowercase()) {
        "pdf" -> "application/pdf"
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        else -> "application/octet-stream"
    }

    /**
     * Clears the shared status line, whichever action set it.
     */
    fun dismissNotice() { notice = null }
}
