/*
 * Optional patient details, each defaulting to null, so any subset can be given.
 */
package com.sytetro.clinic.common.network

data class PatientProfile(
    val birth_date: String? = null,
    val gender: String? = null,
    val address: String? = null,
    val emergency_contact: String? = null,
    val notes: String? = null,
)
