/*
 * Registers from the form fields, saves the returned session, clears the password fields, calls
 * onSuccess, then launches language sync and reload without awaiting them.
 */
package com.sytetro.clinic.patient.viewmodel

import androidx.lifecycle.viewModelScope
import com.sytetro.clinic.common.network.RegisterRequest
import com.sytetro.clinic.common.network.toSession
import com.sytetro.clinic.common.session.SessionManager
import kotlinx.coroutines.launch

internal suspend fun PatientViewModel.registerAndSave(onSuccess: () -> Unit) {
    // A blank email, address or birth date is sent as null, and the password is sent untrimmed.
    val auth = repo.register(
        RegisterRequest(
            regFirstName.trim(),
            regLastName.trim(),
            regPhone.trim(),
            regPassword,
            regEmail.trim().takeIf { it.isNotBlank() },
            regAddress.trim().takeIf { it.isNotBlank() },
            regGender,
            regBirthDate.trim().takeIf { it.isNotBlank() }
        )
    )
    // An exception from register skips every step below.
    SessionManager.save(context, auth.toSession())
    // Don't keep the password in memory after a successful account creation.
    regPassword = ""
    regPasswordConfirm = ""
    onSuccess()
    viewModelScope.launch { syncLanguageAndReloadAfterRegister() }
}
