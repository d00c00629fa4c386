package com.sytetro.clinic.common.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.sytetro.clinic.common.R

/** The patient-facing word for an appointment status; an unknown status shows as sent. */
@Composable
fun appointmentStatusLabel(status: String): String = when (status) {
    "scheduled" -> stringResource(R.string.common_booked)
    "confirmed" -> stringResource(R.string.status_confirmed)
    "completed" -> stringResource(R.string.common_completed)
    "missed" -> stringResource(R.string.common_absent)
    "cancelled" -> stringResource(R.string.common_cancelled)
    else -> status
}
