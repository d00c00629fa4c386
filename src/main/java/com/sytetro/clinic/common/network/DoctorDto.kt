/*
 * Carries one doctor's network fields; only id and full_name are required, the rest default to
 * null.
 */
package com.sytetro.clinic.common.network

data class DoctorDto(
    val id: Long,
    val full_name: String,
    val first_name: String? = null,
    val last_name: String? = null,
    val specialty: String? = null,
)
