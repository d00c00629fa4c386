/*
 * Wraps a ClinicApi so each suspend method forwards its arguments to one endpoint. Along the way
 * it packs values into request objects, unwraps single fields from response envelopes, and turns
 * Retrofit HttpException failures into ApiException. The api getter reads the injected instance on
 * every access and uses ApiClient.api whenever it is null. Routes that answer a bare Response are
 * checked by hand. cancel and setStatus rethrow as HttpException to reuse the shared message
 * mapping, while the document download and delete calls build a message from the status code
 * alone. Only HttpException is caught, so network and parsing exceptions reach callers unchanged.
 */
package com.sytetro.clinic.common.repository

import com.sytetro.clinic.common.network.ApiClient
import com.sytetro.clinic.common.network.ApiException
import com.sytetro.clinic.common.network.AppointmentEnvelope
import com.sytetro.clinic.common.network.AppointmentsResponse
import com.sytetro.clinic.common.network.AuthResponse
import com.sytetro.clinic.common.network.BookRequest
import com.sytetro.clinic.common.network.CancelAfterRequest
import com.sytetro.clinic.common.network.CancelRequest
import com.sytetro.clinic.common.network.ClinicApi
import com.sytetro.clinic.common.network.ConversationsResponse
import com.sytetro.clinic.common.network.DaySlotsResponse
import com.sytetro.clinic.common.network.DayUpdateRequest
import com.sytetro.clinic.common.network.DaysResponse
import com.sytetro.clinic.common.network.DoctorDto
import com.sytetro.clinic.common.network.DocumentDto
import com.sytetro.clinic.common.network.LoginRequest
import com.sytetro.clinic.common.network.MeResponse
import com.sytetro.clinic.common.network.MessagesResponse
import com.sytetro.clinic.common.network.MoveRequest
import com.sytetro.clinic.common.network.OfficeLocation
import com.sytetro.clinic.common.network.OfficeUpdateRequest
import com.sytetro.clinic.common.network.PatientDto
import com.sytetro.clinic.common.network.PatientsResponse
import com.sytetro.clinic.common.network.QueueResponse
import com.sytetro.clinic.common.network.RefreshRequest
import com.sytetro.clinic.common.network.RegisterDoctorRequest
import com.sytetro.clinic.common.network.RegisterRequest
import com.sytetro.clinic.common.network.RegisterSecretaryRequest
import com.sytetro.clinic.common.network.ScheduleResponse
import com.sytetro.clinic.common.network.ScheduleTemplateEntry
import com.sytetro.clinic.common.network.ScheduleUpdateRequest
import com.sytetro.clinic.common.network.SendMessageRequest
import com.sytetro.clinic.common.network.SendMessageResponse
import com.sytetro.clinic.common.network.SignupConfigResponse
import com.sytetro.clinic.common.network.StatusRequest
import com.sytetro.clinic.common.network.UpdateProfileRequest
import com.sytetro.clinic.common.network.toApiMessage

import okhttp3.MultipartBody

import retrofit2.HttpException

// HTTP failures are rethrown as ApiException carrying a readable message
// derived from the error response.
open class ClinicRepository(
    @Volatile private var injected: ClinicApi? = null,
) {
    // Falls back to the shared client when no API was injected.
    protected val api: ClinicApi
        get() = injected ?: ApiClient.api

    /**
     * Each method body is a try expression: its value is the API result, and the catch branch
     * always throws, so no other value can be returned.
     */
    suspend fun login(username: String, password: String): AuthResponse = try {
        api.login(LoginRequest(username, password))
    } catch (e: HttpException) {
        // The original HttpException is kept as the cause, so the status code and raw error
        // response stay reachable from the ApiException.
        throw ApiException(e.toApiMessage(), e)
    }

    suspend fun register(request: RegisterRequest): AuthResponse = try {
        api.register(request)
    } catch (e: HttpException) {
        throw ApiException(e.toApiMessage(), e)
    }

    /**
     * Same wrapping as register, sent to the doctor registration route, with the request passed
     * through untouched.
     */
    suspend fun registerDoctor(request: RegisterDoctorRequest): AuthResponse = try {
        api.registerDoctor(request)
    } catch (e: HttpException) {
        throw ApiException(e.toApiMessage(), e)
    }

    suspend fun registerSecretary(request: RegisterSecretaryRequest): AuthResponse = try {
        api.registerSecretary(request)
    } catch (e: HttpException) {
        throw ApiException(e.toApiMessage(), e)
    }

    // Self-signup configuration.
    suspend fun signupConfig(): SignupConfigResponse = try {
        api.signupConfig()
    } catch (e: HttpException) {
        throw ApiException(e.toApiMessage(), e)
    }

    suspend fun doctors(): List<DoctorDto> = try {
        // Only the doctors list is returned; the response wrapper never reaches callers.
        api.doctors().doctors
    } catch (e: HttpException) {
        throw ApiException(e.toApiMessage(), e)
    }

    /**
     * Exchanges the refresh token for a fresh AuthResponse; a token the server rejects surfaces as
     * ApiException.
     */
    suspend fun refresh(refreshToken: String): AuthResponse = try {
        api.refresh(RefreshRequest(refreshToken))
    } catch (e: HttpException) {
        throw ApiException(e.toApiMessage(), e)
    }

    /**
     * Uses a block body because the result is Unit; anything the logout route answers is
     * discarded.
     */
    suspend fun logout(refreshToken: String) {
        try {
            api.logout(RefreshRequest(refreshToken))
        } catch (e: HttpException) {
            throw ApiException(e.toApiMessage(), e)
        }
    }

    /**
     * Null to and doctorId are forwarded unchanged, so the query sends only the parameters the
     * caller supplies.
     */
    suspend fun days(from: String, to: String? = null, doctorId: Long? = null): DaysResponse = try {
        api.days(from, to, doctorId)
    } catch (e: HttpException) {
        throw ApiException(e.toApiMessage(), e)
    }

    suspend fun daySlots(date: String, doctorId: Long? = null): DaySlotsResponse = try {
        api.daySlots(date, doctorId)
    } catch (e: HttpException) {
        throw ApiException(e.toApiMessage(), e)
    }

    suspend fun updateDay(
        date: String,
        request: DayUpdateRequest
    ): DaySlotsResponse = try {
        // The date goes separately from the request body, and the updated slots for that day are
        // returned.
        api.updateDay(date, request)
    } catch (e: HttpException) {
        throw ApiException(e.toApiMessage(), e)
    }

    // Cancels the appointments on [date] after [time]; returns how many were cancelled.
    suspend fun cancelAfter(date: String, time: String): Int = try {
        // The time travels inside CancelAfterRequest while the date is a separate argument;
        // everything in the response except the count is dropped.
        api.cancelAfter(date, CancelAfterRequest(time)).cancelled
    } catch (e: HttpException) {
        throw ApiException(e.toApiMessage(), e)
    }

    // The doctor's weekly working-hours template.
    suspend fun doctorSchedule(): ScheduleResponse = try {
        api.doctorSchedule()
    } catch (e: HttpException) {
        throw ApiException(e.toApiMessage(), e)
    }

    // Saves the whole weekly template.
    suspend fun updateDoctorSchedule(entries: List<ScheduleTemplateEntry>): ScheduleResponse = try {
        // The list is wrapped in ScheduleUpdateRequest, and the server's ScheduleResponse is
        // returned so callers see the stored template.
        api.updateDoctorSchedule(ScheduleUpdateRequest(entries))
    } catch (e: HttpException) {
        throw ApiException(e.toApiMessage(), e)
    }

    // The clinic address/location.
    suspend fun officeLocation(): OfficeLocation = try {
        // Only the location field of the response is returned.
        api.officeLocation().location
    } catch (e: HttpException) {
        throw ApiException(e.toApiMessage(), e)
    }

    suspend fun updateOfficeLocation(
        address: String,
        latitude: Double?,
        longitude: Double?
    ): OfficeLocation = try {
        // Null latitude and longitude are passed through, so an address can be saved without
        // coordinates.
        api.updateOfficeLocation(OfficeUpdateRequest(address, latitude, longitude)).location
    } catch (e: HttpException) {
        throw ApiException(e.toApiMessage(), e)
    }

    // Criteria are trimmed; blank ones are sent as null so they are left unused.
    suspend fun searchPatients(q: String): PatientsResponse = try {
        // For example, "  ann " is sent as "ann", while "   " or "" is sent as null.
        api.searchPatients(q.trim().ifBlank { null })
    } catch (e: HttpException) {
        throw ApiException(e.toApiMessage(), e)
    }

    suspend fun searchPatients(
        name: String? = null,
        phone: String? = null,
        email: String? = null,
        address: String? = null,
        birthDate: String? = null
    ): PatientsResponse = try {
        // q is always null here, so only the field criteria apply; a null argument stays null
        // through the safe calls, and calling with no arguments sends no criteria at all.
        api.searchPatients(
            q = null,
            name = name?.trim()?.ifBlank { null },
            phone = phone?.trim()?.ifBlank { null },
            email = email?.trim()?.ifBlank { null },
            address = address?.trim()?.ifBlank { null },
            birthDate = birthDate?.trim()?.ifBlank { null }
        )
    } catch (e: HttpException) {
        throw ApiException(e.toApiMessage(), e)
    }

    // --- Patient self-service -----------------------------------------------
    suspend fun me(): MeResponse = try {
        api.me()
    } catch (e: HttpException) {
        throw ApiException(e.toApiMessage(), e)
    }

    suspend fun updateProfile(request: UpdateProfileRequest): MeResponse = try {
        api.updateMe(request)
    } catch (e: HttpException) {
        throw ApiException(e.toApiMessage(), e)
    }

    // --- Secretary/doctor patient workspace ------------------------------
    suspend fun patient(id: Long): PatientDto = try {
        // Unwraps the patient from its response envelope.
        api.getPatient(id).patient
    } catch (e: HttpException) {
        throw ApiException(e.toApiMessage(), e)
    }

    /**
     * The id selects the patient, and null from or to are forwarded as they are.
     */
    suspend fun patientAppointments(id: Long, from: String? = null, to: String? = null): AppointmentsResponse = try {
        api.patientAppointments(id, from, to)
    } catch (e: HttpException) {
        throw ApiException(e.toApiMessage(), e)
    }

    // --- Patient appointments ------------------------------------------
    // `doctorId` is null unless the patient explicitly picked a doctor.
    suspend fun book(date: String, slotStart: String, doctorId: Long? = null): AppointmentEnvelope = try {
        // kind and patientId are not passed, so BookRequest's default values apply to them.
        api.book(BookRequest(date, slotStart, doctorId = doctorId))
    } catch (e: HttpException) {
        throw ApiException(e.toApiMessage(), e)
    }

    // Books a walk-in appointment (kind = "walkin") on behalf of [patientId].
    suspend fun bookWalkIn(
        patientId: Long,
        date: String,
        slotStart: String
    ): AppointmentEnvelope = try {
        // Equivalent to bookFor with kind fixed to "walkin".
        api.book(BookRequest(date, slotStart, kind = "walkin", patientId = patientId))
    } catch (e: HttpException) {
        throw ApiException(e.toApiMessage(), e)
    }

    // Books an appointment of the given [kind] on behalf of [patientId].
    suspend fun bookFor(
        patientId: Long,
        date: String,
        slotStart: String,
        kind: String
    ): AppointmentEnvelope = try {
        // The kind string is forwarded without checking; a value the server rejects comes back as
        // ApiException.
        api.book(BookRequest(date, slotStart, kind = kind, patientId = patientId))
    } catch (e: HttpException) {
        throw ApiException(e.toApiMessage(), e)
    }

    suspend fun myAppointments(from: String? = null, to: String? = null): AppointmentsResponse = try {
        api.myAppointments(from, to)
    } catch (e: HttpException) {
        throw ApiException(e.toApiMessage(), e)
    }

    suspend fun queueStatus(): QueueResponse = try {
        api.queueStatus()
    } catch (e: HttpException) {
        throw ApiException(e.toApiMessage(), e)
    }

    suspend fun move(id: Long, date: String, slotStart: String): AppointmentEnvelope = try {
        // The id identifies the appointment to move, and the target date and slot travel in
        // MoveRequest.
        api.move(id, MoveRequest(date, slotStart))
    } catch (e: HttpException) {
        throw ApiException(e.toApiMessage(), e)
    }

    suspend fun confirmAppointment(id: Long): AppointmentEnvelope = try {
        // Only the id is sent; the confirmed appointment comes back in the envelope.
        api.confirmAppointment(id)
    } catch (e: HttpException) {
        throw ApiException(e.toApiMessage(), e)
    }

    suspend fun cancel(id: Long) {
        try {
            // CancelRequest is sent with its default values, so no cancellation detail is supplied
            // from this call.
            // The route answers a bare Response, which does not throw on an error status.
            val response = api.cancel(id, CancelRequest())
            // Throwing HttpException here sends the failure into the catch below, so the message
            // comes from toApiMessage like every other call.
            if (!response.isSuccessful) throw HttpException(response)
        } catch (e: HttpException) {
            throw ApiException(e.toApiMessage(), e)
        }
    }

    suspend fun setStatus(id: Long, status: String) {
        try {
            // The status string is passed through without checking it; a value the server rejects
            // comes back as an ApiException.
            // The route answers a bare Response, which does not throw on an error status.
            val response = api.setStatus(id, StatusRequest(status))
            // Same conversion as in cancel, so a rejected status reads like any other API error.
            if (!response.isSuccessful) throw HttpException(response)
        } catch (e: HttpException) {
            throw ApiException(e.toApiMessage(), e)
        }
    }

    // --- Inbox -----------------------------------------------------------
    suspend fun conversations(): ConversationsResponse = try {
        api.conversations()
    } catch (e: HttpException) {
        throw ApiException(e.toApiMessage(), e)
    }

    suspend fun messageThread(userId: Long): MessagesResponse = try {
        // userId names the other party of the thread to load.
        api.messageThread(userId)
    } catch (e: HttpException) {
        throw ApiException(e.toApiMessage(), e)
    }

    suspend fun sendMessage(userId: Long, body: String): SendMessageResponse = try {
        // The text is wrapped in SendMessageRequest and sent to userId's thread as given, with no
        // trimming or blank check.
        api.sendMessage(userId, SendMessageRequest(body))
    } catch (e: HttpException) {
        throw ApiException(e.toApiMessage(), e)
    }

    // --- Documents -------------------------------------------------------
    // [patientId] selects whose documents to list.
    suspend fun listDocuments(patientId: Long? = null): List<DocumentDto> = try {
        // A null patientId is forwarded as is; only the documents list is returned.
        api.listDocuments(patientId).documents
    } catch (e: HttpException) {
        throw ApiException(e.toApiMessage(), e)
    }

    // Uploads raw file [bytes] as multipart/form-data (the `file` part), naming
    // the part with [fileName] and reporting progress through [onProgress] as
    // the request body is written.
    suspend fun uploadDocument(
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
        onProgress: (fraction: Float) -> Unit = {}
    ): DocumentDto {
        // The body and part are built outside the try, so a failure while building them is not
        // converted to ApiException.
        val body = ProgressRequestBody(bytes, mimeType, onProgress)
        // "file" is the form field name carrying the bytes, and fileName becomes that part's
        // filename.
        val part = MultipartBody.Part.createFormData("file", fileName, body)
        return try {
            api.uploadDocument(part).document
        } catch (e: HttpException) {
            throw ApiException(e.toApiMessage(), e)
        }
    }

    // Returns the file's raw bytes.
    suspend fun downloadDocument(id: Long): ByteArray {
        // This route answers a bare Response and has no catch, so an error status does not throw
        // on its own, and network failures propagate unchanged.
        val resp = api.downloadDocument(id)
        val body = resp.body()
        // A successful response with a null body is treated as a failure too; a 404, for example,
        // yields "Could not download the document (404)" rather than the server's own error text.
        if (!resp.isSuccessful || body == null) {
            throw ApiException("Could not download the document (${resp.code()})")
        }
        // bytes() reads the whole body into memory at once.
        return body.bytes()
    }

    suspend fun deleteDocument(id: Long) {
        // Same bare Response handling as downloadDocument, with no body to read.
        val resp = api.deleteDocument(id)
        // Any non-2xx status fails, and the message carries only the status code.
        if (!resp.isSuccessful) {
            throw ApiException("Could not delete the document (${resp.code()})")
        }
    }
}
