package com.sytetro.clinic

import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.sytetro.clinic.common.network.AuthResponse
import com.sytetro.clinic.common.network.ClinicApi
import com.sytetro.clinic.common.network.RegisterRequest
import com.sytetro.clinic.common.network.ScheduleTemplateEntry
import com.sytetro.clinic.common.network.ServerConfig
import com.sytetro.clinic.common.network.toSession
import com.sytetro.clinic.common.repository.ClinicRepository
import com.sytetro.clinic.common.session.SessionManager
import com.sytetro.clinic.stubs.ClinicBackendStandIn
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.rules.ExternalResource
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The stand-in backend, started once per test JVM with every weekday open (tests run on any day). */
object StandIn {
    const val DOCTOR = "doctor@clinic.test"
    const val DOCTOR_PASSWORD = "doctor123"
    const val SECRETARY = "secretary@clinic.test"
    const val SECRETARY_PASSWORD = "secret123"
    private val phones = AtomicInteger((System.currentTimeMillis() % 100_000).toInt())

    val server: ClinicBackendStandIn by lazy {
        ClinicBackendStandIn.start(0, DOCTOR, DOCTOR_PASSWORD, SECRETARY, SECRETARY_PASSWORD).also {
            runBlocking {
                repo(DOCTOR, DOCTOR_PASSWORD, it.port())
                    .updateDoctorSchedule((1..7).map { day -> ScheduleTemplateEntry(day, "09:00", "13:00", true) })
            }
        }
    }

    fun newPhone() = "0661%06d".format(phones.incrementAndGet())

    /** A client of its own carrying [token], as the clinic's other apps hold one. */
    fun api(token: String?, port: Int = server.port()): ClinicApi = Retrofit.Builder()
        .baseUrl("http://127.0.0.2:$port/api/v1/")
        .client(OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().apply { token?.let { header("Authorization", "Bearer $it") } }.build())
        }.build())
        .addConverterFactory(GsonConverterFactory.create())
        .build().create(ClinicApi::class.java)

    /** The repository of a signed-in account other than the app's own session (staff by default). */
    fun repo(login: String = SECRETARY, password: String = SECRETARY_PASSWORD, port: Int = server.port()): ClinicRepository {
        val token = runBlocking { ClinicRepository(api(null, port)).login(login, password).accessToken }
        return ClinicRepository(api(token, port))
    }
}

/** Points the app at the stand-in and starts each test as a guest, or as a new patient, before the activity starts. */
class StandInRule(private val signedIn: Boolean = false) : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var patient: AuthResponse
    val phone get() = patient.user.phone.orEmpty()

    override fun before() = runBlocking {
        // Lifecycle keeps the first Application it saw in a static factory, so a later test's view model would post
        // its notifications and start its activities on an earlier test's Application: forget it.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        ServerConfig.setManual(app, "127.0.0.2", StandIn.server.port())
        SessionManager.clear(app)
        if (signedIn) patient = signUp()
    }

    /** Registers a patient through the app's repository and keeps the session, as the app's sign-up does. */
    fun signUp(first: String = "Lina", last: String = "Karim"): AuthResponse = runBlocking {
        ClinicRepository().register(RegisterRequest(first, last, StandIn.newPhone(), "secret1"))
            .also { SessionManager.save(app, it.toSession()) }
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) {
    waitUntil(timeoutMillis) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
}

fun SemanticsNodeInteractionsProvider.hasNode(text: String, substring: Boolean = false) =
    onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
