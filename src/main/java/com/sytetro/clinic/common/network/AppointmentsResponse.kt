/*
 * Holds AppointmentDto items as a List, which may be empty.
 */
package com.sytetro.clinic.common.network

data class AppointmentsResponse(val appointments: List<AppointmentDto>)
