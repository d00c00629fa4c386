package com.sytetro.clinic.common.network

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.serverDataStore by preferencesDataStore(name = "clinic_server")
