/*
 * Wraps one full PatientDto record under a single patient field.
 */
package com.sytetro.clinic.common.network

data class PatientEnvelope(val patient: PatientDto)
