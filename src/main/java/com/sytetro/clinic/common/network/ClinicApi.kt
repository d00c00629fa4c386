/*
 * Declares the clinic backend's HTTP routes so that Retrofit can generate the client. Every method
 * is a suspend function, so each call must run inside a coroutine. The routes cover auth and
 * profile, doctor schedules and day slots, appointments, messages, patients, documents, device
 * notifications and the office location. Methods that return a DTO directly raise Retrofit's
 * exception on a non-2xx reply. Methods that return Response instead give the status back to the
 * caller to check.
 */
package com.sytetro.clinic.common.network

import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit view of the backend's routes. Paths are relative to the base URL;
 * query params match the API's names (from / to / doctorId).
 */
interface ClinicApi {

    // ---- auth / profile ------------------------------------------------------

    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): AuthResponse

    @POST("auth/register")
    suspend fun register(@Body body: RegisterRequest): AuthResponse

    @POST("auth/register-doctor")
    suspend fun registerDoctor(@Body body: RegisterDoctorRequest): AuthResponse

    @POST("auth/register-secretary")
    suspend fun registerSecretary(@Body body: RegisterSecretaryRequest): AuthResponse

    @GET("auth/config")
    suspend fun signupConfig(): SignupConfigResponse

    /**
     * Sends the same RefreshRequest body that logout uses below and gets back a full AuthResponse.
     */
    @POST("auth/refresh")
    suspend fun refresh(@Body body: RefreshRequest): AuthResponse

    /**
     * Returns Response<Unit>, so success is read from the status code and no body is parsed.
     */
    @POST("auth/logout")
    suspend fun logout(@Body body: RefreshRequest): Response<Unit>

    @GET("auth/me")
    suspend fun me(): MeResponse

    @PATCH("auth/me")
    suspend fun updateMe(@Body body: UpdateProfileRequest): MeResponse

    @PUT("auth/language")
    suspend fun updateLanguage(@Body body: UpdateLanguageRequest): LanguageResponse

    // ---- doctors + schedule --------------------------------------------------

    @GET("doctors")
    suspend fun doctors(): DoctorsResponse

    @GET("doctor/schedule")
    suspend fun doctorSchedule(): ScheduleResponse

    @PUT("doctor/schedule")
    suspend fun updateDoctorSchedule(@Body body: ScheduleUpdateRequest): ScheduleResponse

    /**
     * Retrofit leaves a null query value out of the URL, so the default call sends only the date
     * path segment.
     */
    @GET("days/{date}/slots")
    suspend fun daySlots(
        @Path("date") date: String,
        @Query("doctorId") doctorId: Long? = null,
    ): DaySlotsResponse

    /**
     * Only from is required, and to and doctorId are left off the URL while they stay null.
     */
    @GET("days")
    suspend fun days(
        @Query("from") from: String,
        @Query("to") to: String? = null,
        @Query("doctorId") doctorId: Long? = null,
    ): DaysResponse

    /**
     * Replies with the same DaySlotsResponse shape as daySlots, so a day's view can be rebuilt
     * from the update's result.
     */
    @PUT("days/{date}")
    suspend fun updateDay(
        @Path("date") date: String,
        @Body body: DayUpdateRequest,
    ): DaySlotsResponse

    // ---- appointments (queue + booking + lifecycle) --------------------------

    @GET("appointments")
    suspend fun myAppointments(
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
    ): AppointmentsResponse

    @POST("appointments")
    suspend fun book(@Body body: BookRequest): AppointmentEnvelope

    /**
     * A body is always sent, even when CancelRequest is built with no reason and reason stays
     * null.
     */
    @POST("appointments/{id}/cancel")
    suspend fun cancel(
        @Path("id") id: Long,
        @Body body: CancelRequest,
    ): Response<Unit>

    @POST("appointments/{id}/confirm")
    suspend fun confirmAppointment(@Path("id") id: Long): AppointmentEnvelope

    @GET("appointments/queue/status")
    suspend fun queueStatus(): QueueResponse

    /**
     * Sends the date in the path and the time in the body, and the reply carries a single Int
     * named cancelled.
     */
    @POST("days/{date}/cancel-after")
    suspend fun cancelAfter(
        @Path("date") date: String,
        @Body body: CancelAfterRequest,
    ): CancelAfterResponse

    @PATCH("appointments/{id}/move")
    suspend fun move(
        @Path("id") id: Long,
        @Body body: MoveRequest,
    ): AppointmentEnvelope

    /**
     * Returns no body, so the caller must check the Response status to know whether the change was
     * accepted.
     */
    @POST("appointments/{id}/status")
    suspend fun setStatus(
        @Path("id") id: Long,
        @Body body: StatusRequest,
    ): Response<Unit>

    // ---- messages ------------------------------------------------------------

    @GET("messages")
    suspend fun conversations(): ConversationsResponse

    @GET("messages/with/{userId}")
    suspend fun messageThread(@Path("userId") userId: Long): MessagesResponse

    @POST("messages/with/{userId}")
    suspend fun sendMessage(
        @Path("userId") userId: Long,
        @Body body: SendMessageRequest,
    ): SendMessageResponse

    // ---- patients ------------------------------------------------------------

    @GET("patients")
    suspend fun searchPatients(
        @Query("q") q: String? = null,
        @Query("name") name: String? = null,
        @Query("phone") phone: String? = null,
        @Query("email") email: String? = null,
        @Query("address") address: String? = null,
        @Query("birthDate") birthDate: String? = null,
    ): PatientsResponse

    @GET("patients/{id}")
    suspend fun getPatient(@Path("id") id: Long): PatientEnvelope

    /**
     * The from and to bounds default to null and are then dropped from the query.
     */
    @GET("patients/{id}/appointments")
    suspend fun patientAppointments(
        @Path("id") id: Long,
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
    ): AppointmentsResponse

    // ---- documents -----------------------------------------------------------

    @GET("documents")
    suspend fun listDocuments(@Query("patientId") patientId: Long? = null): DocumentsResponse

    @Multipart
    @POST("documents")
    suspend fun uploadDocument(@Part file: MultipartBody.Part): UploadDocumentResponse

    /**
     * Returns Response<ResponseBody> so the file bytes reach the caller as a raw stream, and the
     * caller must close the body after reading it.
     */
    @GET("documents/{id}/file")
    suspend fun downloadDocument(@Path("id") id: Long): Response<ResponseBody>

    /**
     * Delete results come only as a status code in the Response, with no body.
     */
    @DELETE("documents/{id}")
    suspend fun deleteDocument(@Path("id") id: Long): Response<Unit>

    // ---- notifications -------------------------------------------------------

    @PUT("notifications/device")
    suspend fun registerDevice(@Body body: RegisterDeviceRequest): Response<Unit>

    // DELETE carrying a body; plain @DELETE does not allow @Body.
    @HTTP(method = "DELETE", path = "notifications/device", hasBody = true)
    suspend fun removeDevice(@Body body: RemoveDeviceRequest): Response<Unit>

    /**
     * Takes no arguments and sends no request body.
     */
    @POST("notifications/test")
    suspend fun sendTestNotification(): TestNotificationResponse

    // ---- office location -----------------------------------------------------

    @GET("office")
    suspend fun officeLocation(): OfficeResponse

    /**
     * Replies with the stored office location in the same OfficeResponse shape that officeLocation
     * returns.
     */
    @PUT("office")
    suspend fun updateOfficeLocation(@Body body: OfficeUpdateRequest): OfficeResponse
}
