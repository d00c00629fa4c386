/*
 * Profile update body: names and phone are required, and the other four fields default to null.
 */
package com.sytetro.clinic.common.network

data class UpdateProfileRequest(
    val firstName: String,
    val lastName: String,
    val phone: String,
    val email: String? = null,
    val address: String? = null,
    val gender: String? = null,
    val birthDate: String? = null,
)
