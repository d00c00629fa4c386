package com.sytetro.clinic.common.network

// The appointment the API returns. `status` and `kind` are kept as the API's raw strings.
data class AppointmentDto(
    val id: Long,
    val patient_id: Long,
    val doctor_id: Long,
    val day_schedule_id: Long,
    val date: String,
    val slot_start: String,
    val slot_end: String,
    val kind: String,
    val status: String,
    val cancel_reason: String?,
    val patient_name: String? = null,
    val patient_phone: String? = null,
    val patient_email: String? = null,
)
