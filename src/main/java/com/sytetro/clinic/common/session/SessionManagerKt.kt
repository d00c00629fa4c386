@file:JvmName("SessionManagerKt")

package com.sytetro.clinic.common.session

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Single DataStore (Preferences) file for the app's session. Exposed as
 * a top-level extension on [Context] so every caller goes through the same
 * instance — DataStore requires that a file is only ever backed by one
 * `DataStore` object.
 */
internal val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "clinic_session")
