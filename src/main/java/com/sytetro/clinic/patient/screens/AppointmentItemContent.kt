/*
 * Draws one appointment of a lazy list as a disabled card showing its date, slot start and status.
 */
package com.sytetro.clinic.patient.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.sytetro.clinic.common.network.AppointmentDto
import com.sytetro.clinic.patient.viewmodel.PatientViewModel

class AppointmentItemContent(
    private val items: List<AppointmentDto>,
    private val context: Context,
    private val viewModel: PatientViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val appt = items[index]
        // Cancel is offered only while the status is not "cancelled", and it calls the view model
        // with the appointment id; otherwise onCancel is null.
        AppointmentCard(
            title = appt.date,
            subtitle = appt.slot_start,
            status = appt.status,
            onClick = {},
            enabled = false,
            onCancel = if (appt.status != "cancelled") { { viewModel.cancelAppointment(appt.id) } } else null,
        )
    }
}
