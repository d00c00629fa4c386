/*
 * Wraps a list of PatientDto values in a single response object.
 */
package com.sytetro.clinic.common.network

data class PatientsResponse(val patients: List<PatientDto>)
