package com.sytetro.clinic.common.network

import androidx.datastore.preferences.core.PreferencesKeys

/**
 * Key names are the stored DataStore identifiers; renaming them loses saved settings.
 */
internal class ServerConfigKeys {
    val mode = PreferencesKeys.stringKey("server_mode")
    val host = PreferencesKeys.stringKey("server_host")
    val port = PreferencesKeys.intKey("server_port")
}
