/*
 * Holds the DataStore Preferences keys under which a server mode, host and port are stored.
 */
package com.sytetro.clinic.common.network

import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

internal class ServerConfigKeys {
    val mode = stringPreferencesKey("server_mode")
    val host = stringPreferencesKey("server_host")
    /**
     * The port uses an Int key, so it is stored as a number, unlike mode and host.
     */
    val port = intPreferencesKey("server_port")
}
