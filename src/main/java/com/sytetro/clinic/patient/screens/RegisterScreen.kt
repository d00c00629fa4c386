package com.sytetro.clinic.patient.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sytetro.clinic.common.R
import com.sytetro.clinic.patient.viewmodel.PatientViewModel

/** A new patient account; signed in once the backend accepts it. */
@Composable
fun RegisterScreen(viewModel: PatientViewModel, onRegistered: () -> Unit, onBack: () -> Unit) {
    Scaffold(topBar = { ScreenTopBar(stringResource(R.string.register_title), navigationIcon = { BackButton(onBack) }) }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(24.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            FormField(viewModel.regFirstName, { viewModel.regFirstName = it }, R.string.field_first_name)
            FormField(viewModel.regLastName, { viewModel.regLastName = it }, R.string.field_last_name)
            FormField(viewModel.regPhone, { viewModel.regPhone = it }, R.string.field_phone_required)
            FormField(viewModel.regEmail, { viewModel.regEmail = it }, R.string.email_optional)
            FormField(viewModel.regAddress, { viewModel.regAddress = it }, R.string.field_address)
            FormField(viewModel.regBirthDate, { viewModel.regBirthDate = it }, R.string.field_birth_date_hint)
            GenderPicker(viewModel.regGender) { viewModel.regGender = it }
            FormField(viewModel.regPassword, { viewModel.regPassword = it }, R.string.register_password_hint, password = true)
            FormField(viewModel.regPasswordConfirm, { viewModel.regPasswordConfirm = it }, R.string.register_password_confirm, password = true)
            viewModel.authError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(onClick = { viewModel.register(onRegistered) }, enabled = !viewModel.authLoading, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.register_btn))
            }
            TextButton(onClick = onBack) { Text(stringResource(R.string.register_have_account)) }
        }
    }
}
