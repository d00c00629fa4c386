/*
 * Adapts a per-appointment content-type function to an index-based lookup; an index outside items
 * throws.
 */
package com.sytetro.clinic.patient.screens

import com.sytetro.clinic.common.network.AppointmentDto

class AppointmentsContentTypeWrapper(
    private val contentType: (item: AppointmentDto) -> Any?,
    private val items: List<AppointmentDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
