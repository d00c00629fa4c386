package com.sytetro.clinic.patient.viewmodel

import androidx.lifecycle.viewModelScope
import com.sytetro.clinic.common.network.toSession
import com.sytetro.clinic.common.session.SessionManager
import kotlinx.coroutines.launch

/**
 * If login throws, no session is saved and onSuccess is never called.
 */
internal suspend fun PatientViewModel.loginAndSave(emailOrPhone: String, onSuccess: () -> Unit) {
    val auth = repo.login(emailOrPhone, loginPassword)
    // The session must be saved before onSuccess so the next screen finds it.
    SessionManager.save(context, auth.toSession())
    onSuccess()
    // Session is ready — sync language and reload in the background (don't await it).
    viewModelScope.launch { syncLanguageAndReload() }
}
