/*
 * Runs the same sequence after registration: language sync completes, then reload runs.
 */
package com.sytetro.clinic.patient.viewmodel

import com.sytetro.clinic.common.network.ApiClient

internal suspend fun PatientViewModel.syncLanguageAndReloadAfterRegister() {
    ApiClient.syncLanguage()
    reload()
}
