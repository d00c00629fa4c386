/*
 * Refresh button whose action depends on whether a conversation is open. A null active reloads the
 * conversation list, and otherwise the current thread is reloaded.
 */
package com.sytetro.clinic.patient.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.sytetro.clinic.common.network.ConversationDto
import com.sytetro.clinic.patient.viewmodel.PatientViewModel

@Composable
internal fun MessagesScreenRefreshButton(
    active: ConversationDto?,
    viewModel: PatientViewModel,
) {
    IconButton(
        onClick = { if (active == null) viewModel.loadConversations() else viewModel.loadThread() },
    ) {
        Icon(Icons.Default.Refresh, contentDescription = "Actualiser")
    }
}
