package com.sytetro.clinic.patient

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.sytetro.clinic.StandIn
import com.sytetro.clinic.patient.viewmodel.PatientViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start: the launcher activity under Robolectric, the host here, against the backend
 * at -Dclinic.host / -Dclinic.port (an in-process stand-in when not given); prints Home once loaded.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    private val server = object : ExternalResource() {
        override fun before() {
            val port = System.getProperty("clinic.port")?.toInt()
            StandIn.pointApp(ApplicationProvider.getApplicationContext(), System.getProperty("clinic.host") ?: "127.0.0.2", port ?: StandIn.server.port())
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    @Test
    fun home() {
        val viewModel = ViewModelProvider(compose.activity)[PatientViewModel::class.java]
        compose.waitUntil(20_000) { viewModel.day.value != null }
        compose.waitForIdle()
        println(compose.onRoot(useUnmergedTree = true).printToString())
    }
}
