/*
 * Pairs a user with a patient profile, which is null when absent.
 */
package com.sytetro.clinic.common.network

data class MeResponse(val user: ApiUser, val patient: PatientProfile? = null)
