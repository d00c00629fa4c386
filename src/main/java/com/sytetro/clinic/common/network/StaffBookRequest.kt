/*
 * Request body naming the patient, date, slot start and kind to book.
 */
package com.sytetro.clinic.common.network

data class StaffBookRequest(
    val date: String,
    val slotStart: String,
    val kind: String,
    val patientId: Long,
)
