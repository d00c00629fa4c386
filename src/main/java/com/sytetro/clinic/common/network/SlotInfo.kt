package com.sytetro.clinic.common.network

/** Appointment state for one slot. */
data class SlotInfo(
    val start: String,
    val end: String,
    val status: String,
    val appointmentId: Long? = null,
    val patient: PatientRef? = null,
    val patients: List<SlotPatientRef> = emptyList(),
    val capacity: Int = 1,
    val bookedCount: Int = 0,
)
