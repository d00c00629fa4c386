/*
 * Back arrow for the messages screen. One tap goes up one level: it leaves through onBack when no
 * conversation is open, and otherwise closes the open thread.
 */
package com.sytetro.clinic.patient.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.sytetro.clinic.common.network.ConversationDto
import com.sytetro.clinic.patient.viewmodel.PatientViewModel

@Composable
internal fun MessagesScreenBackButton(
    active: ConversationDto?,
    onBack: () -> Unit,
    viewModel: PatientViewModel,
) {
    IconButton(
        onClick = { if (active == null) onBack() else viewModel.closeThread() },
    ) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
    }
}
