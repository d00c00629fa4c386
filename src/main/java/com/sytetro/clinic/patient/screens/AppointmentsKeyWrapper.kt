/*
 * Maps a list index to the key the given function computes for that appointment in items.
 */
package com.sytetro.clinic.patient.screens

import com.sytetro.clinic.common.network.AppointmentDto

class AppointmentsKeyWrapper(
    private val key: (item: AppointmentDto) -> Any?,
    private val items: List<AppointmentDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
