/*
 * Wraps a doctor list, which defaults to empty when constructed without one.
 */
package com.sytetro.clinic.common.network

data class DoctorsResponse(val doctors: List<DoctorDto> = emptyList())
