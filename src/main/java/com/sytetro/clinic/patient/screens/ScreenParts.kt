/*
 * Shared Compose pieces for the patient screens: a top bar on the primary container colour with a
 * navigation slot, a back button, a snackbar host fed by the view model's notice, a single-line
 * form field that can mask its input, and a two-chip gender picker. Only rememberNoticeHost holds
 * state of its own, a SnackbarHostState kept across recompositions; the rest draw only what their
 * callers pass in and report changes through callbacks.
 */
package com.sytetro.clinic.patient.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.sytetro.clinic.common.R
import com.sytetro.clinic.patient.viewmodel.PatientViewModel

/** Top bar of the screens reached from Home, as AppointmentsScreen draws it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ScreenTopBar(
    title: String,
    navigationIcon: @Composable () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = navigationIcon,
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
    )
}

@Composable
internal fun BackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // The content description comes from the common string resources, so screen readers
        // announce the button even though it shows only an icon.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.common_back))
    }
}

/** Shows the view model's notice as a snackbar, then clears it. */
@Composable
internal fun rememberNoticeHost(viewModel: PatientViewModel): SnackbarHostState {
    // remember keeps one host across recompositions, so a snackbar that is showing is not dropped
    // when the screen redraws.
    val snackbar = remember { SnackbarHostState() }
    // The effect restarts whenever notice changes; a new notice cancels the coroutine still
    // showing the old one, so dismissNotice is not called for the old one.
    LaunchedEffect(viewModel.notice) {
        viewModel.notice?.let {
            snackbar.showSnackbar(it)
            // showSnackbar suspends until the snackbar is dismissed or times out, so the notice is
            // cleared only after it has been shown.
            viewModel.dismissNotice()
        }
    }
    return snackbar
}

/**
 * label is a string resource id; password switches both the masking and the keyboard type
 * together.
 */
@Composable
internal fun FormField(value: String, onValueChange: (String) -> Unit, label: Int, password: Boolean = false) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(stringResource(label)) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else KeyboardType.Text),
        modifier = Modifier.fillMaxWidth()
    )
}

/** "female" / "male", the values the backend takes. */
@Composable
internal fun GenderPicker(value: String, onValueChange: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip is selected only on an exact match, so any other value, including an empty one,
        // leaves both unselected; a click sends its value even when it is already selected.
        FilterChip(selected = value == "female", onClick = { onValueChange("female") }, label = { Text(stringResource(R.string.gender_female)) })
        FilterChip(selected = value == "male", onClick = { onValueChange("male") }, label = { Text(stringResource(R.string.gender_male)) })
    }
}
