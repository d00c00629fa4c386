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
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sytetro.clinic.common.R
import com.sytetro.clinic.patient.viewmodel.PatientViewModel

/** The patient's own record, pre-filled by loadProfile and saved through saveProfile. */
@Composable
fun ProfileScreen(viewModel: PatientViewModel, onBack: () -> Unit) {
    val snackbar = rememberNoticeHost(viewModel)
    Scaffold(
        topBar = { ScreenTopBar(stringResource(R.string.profile_title), navigationIcon = { BackButton(onBack) }) },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(24.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            FormField(viewModel.profileFirstName, { viewModel.profileFirstName = it }, R.string.field_first_name)
            FormField(viewModel.profileLastName, { viewModel.profileLastName = it }, R.string.field_last_name)
            FormField(viewModel.profilePhone, { viewModel.profilePhone = it }, R.string.field_phone_required)
            FormField(viewModel.profileEmail, { viewModel.profileEmail = it }, R.string.email_optional)
            FormField(viewModel.profileAddress, { viewModel.profileAddress = it }, R.string.field_address)
            FormField(viewModel.profileBirthDate, { viewModel.profileBirthDate = it }, R.string.field_birth_date_hint)
            GenderPicker(viewModel.profileGender) { viewModel.profileGender = it }
            viewModel.profileError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(onClick = { viewModel.saveProfile() }, enabled = !viewModel.profileBusy, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.profile_save))
            }
        }
    }
}
