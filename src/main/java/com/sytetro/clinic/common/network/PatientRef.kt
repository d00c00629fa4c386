/*
 * A patient's id and name, plus a phone number that may be null.
 */
package com.sytetro.clinic.common.network

data class PatientRef(
    val id: Long,
    val name: String,
    val phone: String?,
)
