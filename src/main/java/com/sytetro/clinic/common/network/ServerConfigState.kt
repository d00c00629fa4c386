package com.sytetro.clinic.common.network

data class ServerConfigState(
    val mode: ServerMode,
    val host: String,
    val port: Int,
    val detectedHost: String
) {
    val resolvedHost: String
        get() = host.ifBlank { "203.0.113.10" }

    // Known public hosts are always served on the default port (80 here), which baseUrl sends over HTTPS
    val effectivePort: Int
        get() = when (resolvedHost) {
            "203.0.113.10",
            "clinic-server.example",
            "www.clinic-server.example" -> 80
            else -> port
        }

    fun baseUrl(): String {
        return if (effectivePort == 80) {
            "https://$resolvedHost/api/v1/"
        } else {
            "http://$resolvedHost:$effectivePort/api/v1/"
        }
    }

    fun hostForInput(): String {
        return resolvedHost
    }
}
