/*
 * Shows a patient's appointments split into an upcoming section and a past section, with a
 * confirmation dialog for cancelling upcoming ones. AppointmentsScreen collects the view model's
 * appointment list, asks it to load once on entry and again on each refresh tap, and shows each
 * view-model notice in a snackbar before dismissing it. AppointmentCard draws every row; the
 * screen gives it a cancel callback only for upcoming entries. A cancel runs through the
 * cancelTarget state: a card stores its appointment id there, and the dialog passes that id to
 * cancelAppointment and resets it to zero.
 */
package com.sytetro.clinic.patient.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.sytetro.clinic.common.R
import com.sytetro.clinic.common.network.AppointmentDto
import com.sytetro.clinic.common.util.ClinicDates
import com.sytetro.clinic.patient.viewmodel.PatientViewModel

/**
 * The patient's full appointments view — upcoming (with cancel) and past.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppointmentsScreen(viewModel: PatientViewModel, onBack: () -> Unit) {
    // Collected with lifecycle awareness, so new lists arrive only while the screen is at least
    // started; the upcoming/past split below is recomputed on every new list.
    val appointments by viewModel.allAppointments.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // 0 means no appointment is pending cancellation
    var cancelTarget by remember { mutableStateOf(0L) }

    // Keyed on Unit, so the load runs once when the screen enters composition and not on
    // recomposition; the refresh button is the only other caller here.
    LaunchedEffect(Unit) { viewModel.loadAllAppointments() }
    // Keyed on the notice value: a new message cancels the running effect and starts another.
    // showSnackbar suspends until the snackbar is gone, so dismissNotice runs only after the
    // message has been shown.
    LaunchedEffect(viewModel.notice) {
        viewModel.notice?.let { msg ->
            snackbar.showSnackbar(msg)
            viewModel.dismissNotice()
        }
    }

    // Remembered, so the date is read once while the screen stays composed; a screen left open
    // past midnight keeps sorting by the earlier day.
    val today = remember { ClinicDates.today() }
    // Upcoming means dated today or later and with a status that is not exactly "cancelled" (the
    // match is case-sensitive). For example, a cancelled booking for tomorrow goes to past, and so
    // does any booking dated yesterday, whatever its status.
    val isUpcoming = { appt: AppointmentDto -> appt.date >= today && appt.status != "cancelled" }
    val upcoming = appointments.filter(isUpcoming)
    // Uses the same predicate negated, so the two lists partition the loaded list and each
    // appointment appears in exactly one section.
    val past = appointments.filterNot(isUpcoming)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.home_my_appointments)) },
                actions = {
                    IconButton(onClick = { viewModel.loadAllAppointments() }) {
                        Icon(Icons.Default.Refresh, contentDescription = null)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer
                )
            )
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { padding ->
        if (appointments.isEmpty()) {
            // Reached only when the whole list is empty; otherwise the sections below always
            // render at least one header.
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(stringResource(R.string.no_appointments_yet), style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            LazyColumn(
                Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                if (upcoming.isNotEmpty()) {
                    item {
                        Text(
                            stringResource(R.string.appt_upcoming),
                            style = MaterialTheme.typography.titleSmall,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                    // Keys by id so rows keep their identity across reloads. Compose requires keys
                    // to be unique within the LazyColumn; because upcoming and past partition one
                    // list, that holds as long as the loaded ids are distinct. Only these cards
                    // get onCancel.
                    items(upcoming, key = { it.id }) { appt ->
                        AppointmentCard(
                            title = appt.patient_name.orEmpty(),
                            subtitle = "${appt.date}  ${appt.slot_start}",
                            status = appt.status,
                            onClick = { viewModel.openItinerary() },
                            enabled = !viewModel.officeBusy,
                            onCancel = { cancelTarget = appt.id }
                        )
                    }
                }
                // This header doubles as the empty-upcoming message. With no upcoming items it
                // shows no_upcoming_appointments with no top padding; otherwise it titles the
                // history section with 12dp of extra space above it.
                item {
                    Text(
                        if (upcoming.isEmpty()) stringResource(R.string.no_upcoming_appointments)
                        else stringResource(R.string.appt_history),
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(top = if (upcoming.isNotEmpty()) 12.dp else 0.dp)
                    )
                }
                // In this branch past can be empty only when upcoming is not, because the full
                // list is non-empty here.
                if (past.isEmpty()) {
                    item {
                        Text(
                            stringResource(R.string.appt_no_past),
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(vertical = 16.dp)
                        )
                    }
                }
                // Past cards get no onCancel, so they show no cancel button.
                items(past, key = { it.id }) { appt ->
                    AppointmentCard(
                        title = appt.patient_name.orEmpty(),
                        subtitle = "${appt.date}  ${appt.slot_start}",
                        status = appt.status,
                        onClick = { viewModel.openItinerary() },
                        enabled = !viewModel.officeBusy
                    )
                }
            }
        }
    }

    // Zero is the marker for no pending cancellation, so this relies on real appointment ids being
    // nonzero.
    if (cancelTarget != 0L) {
        // Confirming passes the stored id to cancelAppointment before clearing it. Tapping outside
        // or choosing Keep only clears it.
        AlertDialog(
            onDismissRequest = { cancelTarget = 0L },
            confirmButton = {
                TextButton(onClick = { viewModel.cancelAppointment(cancelTarget); cancelTarget = 0L }) {
                    Text(stringResource(R.string.home_cancel_btn))
                }
            },
            dismissButton = { TextButton(onClick = { cancelTarget = 0L }) { Text(stringResource(R.string.home_keep)) } },
            title = { Text(stringResource(R.string.home_cancel_title)) },
            text = { Text(stringResource(R.string.home_cancel_body)) }
        )
    }
}

/**
 * Lays out the title, subtitle and status in a column, followed by an itinerary button and, only
 * when onCancel is supplied, a cancel button.
 */
@Composable
internal fun AppointmentCard(
    title: String,
    subtitle: String,
    status: String,
    onClick: () -> Unit,
    enabled: Boolean,
    onCancel: (() -> Unit)? = null
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column the width left over after the buttons, which keeps
            // the buttons at the row's trailing edge.
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleSmall)
                Text(subtitle, style = MaterialTheme.typography.bodySmall)
                Text(status, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
            }
            // enabled affects only this button; the cancel button below stays clickable even when
            // enabled is false.
            TextButton(onClick = onClick, enabled = enabled) { Text(stringResource(R.string.itinerary_btn)) }
            if (onCancel != null) {
                TextButton(onClick = onCancel) { Text(stringResource(R.string.common_cancel)) }
            }
        }
    }
}
