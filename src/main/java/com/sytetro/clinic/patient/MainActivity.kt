package com.sytetro.clinic.patient

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.sytetro.clinic.common.session.SessionManager
import com.sytetro.clinic.patient.screens.AppointmentsScreen
import com.sytetro.clinic.patient.screens.DocumentsScreen
import com.sytetro.clinic.patient.screens.HomeScreen
import com.sytetro.clinic.patient.screens.LoginScreen
import com.sytetro.clinic.patient.screens.MessagesScreen
import com.sytetro.clinic.patient.screens.ProfileScreen
import com.sytetro.clinic.patient.screens.RegisterScreen
import com.sytetro.clinic.patient.viewmodel.PatientViewModel

private enum class Screen { Home, Login, Register, Messages, Documents, Appointments, Profile }

/** The launcher: Home first, every other screen reached from Home's callbacks and back to it. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                val viewModel: PatientViewModel = viewModel()
                // Home reads the session on recomposition, so a login or logout redraws the screens.
                val session by remember { SessionManager.flow(applicationContext) }.collectAsState(SessionManager.current)
                var screen by rememberSaveable { mutableStateOf(Screen.Home) }
                val home = { screen = Screen.Home }
                BackHandler(enabled = screen != Screen.Home, onBack = home)
                key(session.isLoggedIn) {
                    when (screen) {
                        Screen.Home -> HomeScreen(
                            viewModel = viewModel,
                            onGoLogin = { screen = Screen.Login },
                            onLogout = { viewModel.logout() },
                            onOpenMessages = { screen = Screen.Messages },
                            onOpenDocuments = { viewModel.openDocuments(); screen = Screen.Documents },
                            onOpenAppointments = { screen = Screen.Appointments },
                            onOpenProfile = { viewModel.loadProfile(); screen = Screen.Profile },
                        )
                        Screen.Login -> LoginScreen(viewModel, onLoggedIn = home, onRegister = { screen = Screen.Register }, onGuest = home)
                        Screen.Register -> RegisterScreen(viewModel, onRegistered = home, onBack = { screen = Screen.Login })
                        Screen.Messages -> MessagesScreen(viewModel, onBack = home)
                        Screen.Documents -> DocumentsScreen(viewModel, onBack = home)
                        Screen.Appointments -> AppointmentsScreen(viewModel, onBack = home)
                        Screen.Profile -> ProfileScreen(viewModel, onBack = home)
                    }
                }
            }
        }
    }
}
