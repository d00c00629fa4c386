package com.sytetro.clinic.common.network

// A user as the backend returns it.
data class ApiUser(
    val id: Long,
    val role: String,
    val email: String?,
    val phone: String?,
    val full_name: String,
    val first_name: String? = null,
    val last_name: String? = null,
    val account_status: String,
)
