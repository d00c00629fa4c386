/*
 * Keeps the server endpoint in a preferences DataStore and turns the saved host and port into a
 * ServerConfigState, which is cached in memory. setAuto and setManual write the preferences, then
 * reread them through refresh. load reads once and reuses the cache afterwards, stateFlow maps
 * every DataStore emission, and current returns the cache or a default built without touching
 * disk. fromPrefs rewrites blank, loopback and some private LAN hosts to the production host, and
 * detectLanHost scores the device's IPv4 addresses to find a detected host.
 */
package com.sytetro.clinic.common.network

import android.content.Context
import android.os.Build
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

/**
 * The delegate yields one store instance, which the code below reaches only through
 * applicationContext.
 */
internal val Context.serverDataStore by preferencesDataStore(name = "clinic_server")

/**
 * Runtime server endpoint persisted in DataStore.
 */
object ServerConfig {
    const val PRODUCTION_HOST = "203.0.113.10"
    /** Fallback server host. */
    const val FALLBACK_HOST = "203.0.113.10"
    const val DEFAULT_PORT = 80

    /** Path prefix of the API. */
    const val API_PATH = "api/v1/"

    // Preference keys for mode, host and port, as read and written below.
    private val keys = ServerConfigKeys()

    // Volatile, so a state cached on one thread is seen by readers on other threads; writes take
    // no lock, so the last writer wins.
    @Volatile
    private var cached: ServerConfigState? = null

    // Builds a new state on every emission, including a fresh interface scan, and fromPrefs also
    // overwrites the cache each time.
    fun stateFlow(context: Context): Flow<ServerConfigState> =
        context.applicationContext.serverDataStore.data.map { prefs -> fromPrefs(prefs, context) }

    suspend fun load(context: Context): ServerConfigState {
        // After the first successful load, later calls return the cached state and never reread
        // the store.
        cached?.let { return it }
        val prefs = context.applicationContext.serverDataStore.data.first()
        return fromPrefs(prefs, context).also { cached = it }
    }

    /**
     * Before any load this builds from null prefs, which gives the production host on the default
     * port without touching disk, and caches nothing, so load still reads the saved host.
     */
    fun current(context: Context): ServerConfigState =
        cached ?: fromPrefs(null, context)

    // Writes the AUTO mode, then rereads through refresh so that the cache and the returned state
    // match the store.
    suspend fun setAuto(context: Context): ServerConfigState {
        context.applicationContext.serverDataStore.edit { prefs ->
            prefs[keys.mode] = "AUTO"
        }
        return refresh(context)
    }

    suspend fun setManual(context: Context, host: String, port: Int): ServerConfigState {
        context.applicationContext.serverDataStore.edit { prefs ->
            prefs[keys.mode] = "MANUAL"
            // Trimmed before it is stored; fromPrefs trims it again on read.
            prefs[keys.host] = host.trim()
            // Stored as given; fromPrefs ignores it unless it falls in 1..65535.
            prefs[keys.port] = port
        }
        return refresh(context)
    }

    // Unlike load, this always rereads the store and overwrites the cache.
    private suspend fun refresh(context: Context): ServerConfigState {
        val prefs = context.applicationContext.serverDataStore.data.first()
        return fromPrefs(prefs, context).also { cached = it }
    }

    // A null prefs means nothing has been read yet, and the result is then left uncached.
    private fun fromPrefs(prefs: Preferences?, context: Context): ServerConfigState {
        // LAN addresses are stale once the phone leaves WiFi — always use the public
        // production host unless the user explicitly typed an internet/DNS host.
        val savedHost = prefs?.get(keys.host)?.trim()
        val savedPort = prefs?.get(keys.port)
        val host = when {
            savedHost.isNullOrBlank() -> PRODUCTION_HOST
            savedHost == "10.0.2.2" || savedHost == "localhost" || savedHost == "127.0.0.1" -> PRODUCTION_HOST
            savedHost.startsWith("192.168.") || savedHost.startsWith("10.") -> PRODUCTION_HOST
            else -> savedHost
        }
        val isInternetHost = host == PRODUCTION_HOST || host == "clinic.example" || host == "www.clinic.example"
        // Example: a kept host saved with port 8080 keeps 8080, port 0 or 70000 fails the range
        // check and gives 80, and any host rewritten to production gets 80 whatever port was
        // saved.
        val port = when {
            host == PRODUCTION_HOST -> DEFAULT_PORT
            isInternetHost -> DEFAULT_PORT
            savedPort != null && savedPort in 1..65535 -> savedPort
            else -> DEFAULT_PORT
        }
        // The mode field is set to MANUAL in every case, and detectedHost costs a full interface
        // scan on each call.
        return ServerConfigState(
            mode = ServerMode.MANUAL,
            host = host,
            port = port,
            detectedHost = detectLanHost(context),
        ).also { if (prefs != null) cached = it }
    }

    /**
     * Best-effort LAN host detection.
     * Emulator → production host; otherwise the best-scored private IPv4 address, or the production host.
     */
    fun detectLanHost(context: Context? = null): String {
        // On an emulator the scan is skipped and the production host is returned.
        emulatorHostAlias()?.let { return it }
        val candidates = mutableMapOf<String, Int>()
        try {
            // If no interfaces are listed, this returns the production host at once.
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return PRODUCTION_HOST
            for (ni in Collections.list(interfaces)) {
                if (!ni.isUp || ni.isLoopback) continue
                val ifName = ni.name.lowercase()
                for (addr in Collections.list(ni.inetAddresses)) {
                    if (addr !is Inet4Address) continue
                    if (addr.isLoopbackAddress || addr.isLinkLocalAddress || addr.isMulticastAddress) continue
                    val host = addr.hostAddress ?: continue
                    val score = scoreHost(ifName, host)
                    if (score > 0) {
                        // An address seen on several interfaces keeps its highest score.
                        if (candidates[host] == null || score > candidates[host]!!) {
                            candidates[host] = score
                        }
                    }
                }
            }
        } catch (_: Throwable) {
            // Failures are ignored; whatever was collected so far is used.
        }
        // mutableMapOf keeps insertion order and the sort is stable, so on a tie the address seen
        // first wins; an empty map gives the production host.
        return candidates.entries.sortedByDescending { it.value }.firstOrNull()?.key
            ?: PRODUCTION_HOST
    }

    private fun scoreHost(interfaceName: String, host: String): Int {
        // Non-numeric parts drop out, so any address without four numeric octets scores 0.
        val octets = host.split('.').mapNotNull { it.toIntOrNull() }
        if (octets.size != 4) return 0
        // Only 10.x, 192.168.x and 172.16 through 172.31 addresses count as private.
        val isPrivate = octets[0] == 10 ||
            (octets[0] == 192 && octets[1] == 168) ||
            (octets[0] == 172 && octets[1] in 16..31)
        if (!isPrivate) return 0
        var score = 10
        val name = interfaceName.lowercase()
        if (name.startsWith("wlan") || name.startsWith("wifi")) score += 20
        if (name.startsWith("eth") || name.startsWith("en")) score += 15
        if (name.startsWith("rmnet") || name.startsWith("ccmni") || name.startsWith("pdp")) score -= 20
        if (octets[0] == 192 && octets[1] == 168) score += 2
        return score
    }

    /**
     * Emulator: use production host; otherwise null.
     */
    private fun emulatorHostAlias(): String? = runCatching {
        // runCatching turns any failure while reading build fields into null, which is treated as
        // not an emulator.
        val fp = Build.FINGERPRINT ?: ""
        val model = Build.MODEL ?: ""
        val isEmulator = fp.startsWith("generic") ||
            fp.contains("vbox") ||
            fp.contains("emulator", ignoreCase = true) ||
            model.contains("google_sdk", ignoreCase = true) ||
            model.contains("Emulator", ignoreCase = true) ||
            model.contains("Android SDK built for", ignoreCase = true)
        if (isEmulator) PRODUCTION_HOST else null
    }.getOrNull()
}
