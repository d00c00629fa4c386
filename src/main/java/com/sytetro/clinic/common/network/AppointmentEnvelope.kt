/*
 * Wraps one AppointmentDto in a field named appointment, compared by value.
 */
package com.sytetro.clinic.common.network

data class AppointmentEnvelope(val appointment: AppointmentDto)
