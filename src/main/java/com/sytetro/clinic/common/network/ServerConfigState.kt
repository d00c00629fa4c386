/*
 * An immutable server endpoint that turns host and port into the API base URL, using the fallback
 * host when the host is blank.
 */
package com.sytetro.clinic.common.network

data class ServerConfigState(
    val mode: ServerMode,
    val host: String,
    val port: Int,
    val detectedHost: String
) {
    val resolvedHost: String
        get() = host.ifBlank { ServerConfig.FALLBACK_HOST }

    // Known public hosts are always served on the default port (80 here), which baseUrl sends over HTTPS
    val effectivePort: Int
        get() = when (resolvedHost) {
            ServerConfig.PRODUCTION_HOST,
            "clinic-server.example",
            "www.clinic-server.example" -> ServerConfig.DEFAULT_PORT
            else -> port
        }

    /**
     * Example: a host with port 8080 gives http with the host, :8080 and then the API path; port
     * 80 instead gives https with no port in the URL.
     */
    fun baseUrl(): String {
        return if (effectivePort == ServerConfig.DEFAULT_PORT) {
            "https://$resolvedHost/${ServerConfig.API_PATH}"
        } else {
            "http://$resolvedHost:$effectivePort/${ServerConfig.API_PATH}"
        }
    }

    fun hostForInput(): String {
        return resolvedHost
    }
}
