package com.sytetro.clinic.patient.viewmodel

/** Details of a booked appointment, shown to the patient as confirmation. */
data class BookedConfirmation(
    val id: Long? = null,
    val date: String,
    val slotStart: String,
    val slotEnd: String,
    val arrivalTime: String,
    val arrivalLeadMinutes: Int,
    val patientName: String,
    val patientPhone: String?,
)
