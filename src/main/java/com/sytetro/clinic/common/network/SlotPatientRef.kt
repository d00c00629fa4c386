/*
 * Describes one patient booked into a slot; kind defaults to "online".
 */
package com.sytetro.clinic.common.network

data class SlotPatientRef(
    val id: Long,
    val appointmentId: Long,
    val name: String,
    val phone: String?,
    val status: String,
    val kind: String = "online",
)
