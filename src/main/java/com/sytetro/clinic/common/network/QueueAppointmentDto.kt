/*
 * An appointment whose date, slot times, status and kind are plain strings.
 */
package com.sytetro.clinic.common.network

data class QueueAppointmentDto(
    val id: Long,
    val date: String,
    val slotStart: String,
    val slotEnd: String,
    val status: String,
    val kind: String,
)
