/*
 * Queue status in which appointment, queuePosition and currentServingSlot may be null, while
 * patientsAhead and both flags are always present.
 */
package com.sytetro.clinic.common.network

data class QueueResponse(
    val hasAppointmentToday: Boolean,
    val appointment: QueueAppointmentDto?,
    val queuePosition: Int?,
    val patientsAhead: Int,
    val currentServingSlot: String?,
    val showReminder: Boolean,
)
