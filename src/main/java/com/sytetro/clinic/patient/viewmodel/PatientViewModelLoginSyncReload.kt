/*
 * Syncs the API language first, then reloads once sync returns.
 */
package com.sytetro.clinic.patient.viewmodel

import com.sytetro.clinic.common.network.ApiClient

internal suspend fun PatientViewModel.syncLanguageAndReload() {
    ApiClient.syncLanguage()
    reload()
}
