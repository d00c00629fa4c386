package com.sytetro.clinic.common.network

/**
 * Full patient record.
 * first_name/last_name/birth_date/address/gender may be absent (nullable).
 */
data class PatientDto(
    val id: Long,
    val full_name: String,
    val phone: String?,
    val email: String?,
    val account_status: String,
    val first_name: String? = null,
    val last_name: String? = null,
    val birth_date: String? = null,
    val address: String? = null,
    val gender: String? = null,
)
