/*
 * Doctor sign-up data: names, email, phone and password are required, while gender, specialty and
 * practiceCode default to null.
 */
package com.sytetro.clinic.common.network

data class RegisterDoctorRequest(
    val firstName: String,
    val lastName: String,
    val email: String,
    val phone: String,
    val password: String,
    val gender: String? = null,
    val specialty: String? = null,
    val practiceCode: String? = null,
)
