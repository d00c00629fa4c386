/*
 * Secretary registration payload: email is required, and only gender defaults to null.
 */
package com.sytetro.clinic.common.network

data class RegisterSecretaryRequest(
    val firstName: String,
    val lastName: String,
    val email: String,
    val phone: String,
    val password: String,
    val gender: String? = null
)
