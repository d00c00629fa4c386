/*
 * Registration payload: names, phone and password are required; email, address, gender and birth
 * date default to null.
 */
package com.sytetro.clinic.common.network

data class RegisterRequest(
    val firstName: String,
    val lastName: String,
    val phone: String,
    val password: String,
    val email: String? = null,
    val address: String? = null,
    val gender: String? = null,
    val birthDate: String? = null
)
