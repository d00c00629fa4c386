package com.sytetro.clinic.patient.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sytetro.clinic.common.R
import com.sytetro.clinic.common.ui.ClinicAnimatedLogo
import com.sytetro.clinic.common.ui.DebugHoldGate
import com.sytetro.clinic.common.ui.DebugHoldProgress
import com.sytetro.clinic.common.ui.NetworkSettingsDialog
import com.sytetro.clinic.patient.viewmodel.PatientViewModel

/** E-mail-or-phone login; holding the logo 5 s opens the server settings. */
@Composable
fun LoginScreen(viewModel: PatientViewModel, onLoggedIn: () -> Unit, onRegister: () -> Unit, onGuest: () -> Unit) {
    var showSettings by remember { mutableStateOf(false) }
    Scaffold(topBar = { ScreenTopBar(stringResource(R.string.common_login), navigationIcon = { BackButton(onGuest) }) }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(24.dp).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            DebugHoldGate(onTriggered = { showSettings = true }) { gesture, progress ->
                ClinicAnimatedLogo(gesture.size(120.dp))
                DebugHoldProgress(progress)
            }
            Text(stringResource(R.string.network_hold_hint), style = MaterialTheme.typography.bodySmall)
            FormField(viewModel.loginEmail, { viewModel.loginEmail = it }, R.string.login_email_or_phone)
            FormField(viewModel.loginPassword, { viewModel.loginPassword = it }, R.string.common_password, password = true)
            viewModel.authError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(onClick = { viewModel.login(onLoggedIn) }, enabled = !viewModel.authLoading, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.common_login))
            }
            TextButton(onClick = onRegister) { Text(stringResource(R.string.login_new_patient)) }
            TextButton(onClick = onGuest) { Text(stringResource(R.string.continue_as_guest)) }
        }
    }
    if (showSettings) NetworkSettingsDialog(onDismiss = { showSettings = false })
}
