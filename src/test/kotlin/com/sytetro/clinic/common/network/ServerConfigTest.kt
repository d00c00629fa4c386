/*
 * Checks the base URL that ServerConfig.setManual builds from a host and port, and that a saved
 * host is still found after a fresh process. An empty host and the listed loopback and LAN
 * addresses map to the production URL. The other IP hosts keep http with their port only while the
 * port is valid, and otherwise get https without a port. A named host also gets https without a
 * port.
 */
package com.sytetro.clinic.common.network

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerConfigTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun manual(host: String, port: Int) = runBlocking { ServerConfig.setManual(context, host, port) }.baseUrl()

    @Test
    fun loopbackAndLanHostsGoToProductionOnItsPort() {
        val production = "https://${ServerConfig.PRODUCTION_HOST}/api/v1/"
        for (host in listOf("", "localhost", "127.0.0.1", "10.0.2.2", "10.1.2.3", "192.168.1.20")) {
            assertEquals(host, production, manual(host, 8080))
        }
    }

    @Test
    fun otherHostsKeepAValidPortOnly() {
        // Surrounding spaces in the host are trimmed before the URL is built.
        assertEquals("http://127.0.0.2:8080/api/v1/", manual(" 127.0.0.2 ", 8080))
        assertEquals("http://172.16.0.4:9000/api/v1/", manual("172.16.0.4", 9000))
        // 70000 is above 65535, so the port is dropped and the scheme becomes https.
        assertEquals("https://127.0.0.2/api/v1/", manual("127.0.0.2", 70000))
        assertEquals("https://clinic.example/api/v1/", manual("clinic.example", 8080))
    }

    @Test
    fun aSavedHostIsLoadedEvenWhenReadBeforeTheLoad() = runBlocking {
        manual("127.0.0.2", 8080)
        // Clearing the private cached field acts like a new process; current is then read before
        // load, and load must still return the saved host.
        ServerConfig::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(null, null) // a new process
        ServerConfig.current(context)
        assertEquals("http://127.0.0.2:8080/api/v1/", ServerConfig.load(context).baseUrl())
    }
}
