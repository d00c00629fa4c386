package com.sytetro.clinic.common.network

// Body of a booking request; kind, patientId and doctorId are optional.
data class BookRequest(
    val date: String,
    val slotStart: String,
    val kind: String? = null,
    val patientId: Long? = null,
    val doctorId: Long? = null,
)
