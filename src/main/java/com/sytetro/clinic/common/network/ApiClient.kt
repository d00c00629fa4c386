package com.sytetro.clinic.common.network

import android.content.Context
import com.sytetro.clinic.common.session.AppLocale
import com.sytetro.clinic.common.session.SessionManager
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Shared OkHttp + Retrofit wiring for every feature module's repository.
 * Attaches the bearer token from [SessionManager] to every request so
 * feature code never deals with auth headers directly.
 */
object ApiClient {
    // Used when no server-published base URL is available.
    private const val DEFAULT_BASE_URL = "https://${ServerConfig.PRODUCTION_HOST}/${ServerConfig.API_PATH}"

    /**
     * App-wide Context, set by [attach]. Used for base-URL resolution, the
     * language header and clearing the session when re-authentication fails.
     */
    @Volatile
    private var appContext: Context? = null

    /**
     * Interceptor added exactly once, up front. It resolves the CURRENT access
     * token per request — so a token minted after a refresh takes effect
     * immediately without tearing down the shared OkHttp client.
     */
    private val authInterceptor = Interceptor { chain ->
        val context = appContext
        val request = chain.request().newBuilder().apply {
            // Without a token no Authorization header is sent; header() replaces any value the
            // caller set.
            SessionManager.accessToken()?.let { header("Authorization", "Bearer $it") }
            // X-App-Language carries the user's in-app language choice.
            context?.let { header(LANGUAGE_HEADER, AppLocale.current(it)) }
        }.build()
        chain.proceed(request)
    }

    /**
     * On a 401, attempt ONE token refresh via the refresh endpoint, then retry
     * the original request with the new access token. If the retried request
     * fails again or the refresh fails, the session is cleared.
     *
     * If a concurrent request already refreshed the session, the newer access
     * token is reused instead of consuming the refresh token again.
     */
    private val refreshAuthenticator = Authenticator { _, response ->
        val context = appContext ?: return@Authenticator null
        // This is the request as sent, including the Authorization header set by authInterceptor.
        val failedRequest = response.request
        val authPath = failedRequest.url.encodedPath
        // Never try to refresh/logout the auth endpoints themselves — that would recurse.
        if (authPath.endsWith("/auth/login") || authPath.endsWith("/auth/refresh") || authPath.endsWith("/auth/logout")) {
            return@Authenticator null
        }
        // The marker header is only set on retries, so a 401 on a retry means the new token was
        // rejected too; the session is cleared instead of looping.
        if (failedRequest.header(REAUTH_HEADER) == "1") {
            runBlocking { runCatching { SessionManager.clear(context) } }
            return@Authenticator null
        }

        // Only one thread refreshes at a time, so concurrent 401s cannot spend the same refresh
        // token twice.
        synchronized(refreshLock) {
            val currentSession = SessionManager.current
            val failedToken = failedRequest.header("Authorization")
                ?.removePrefix("Bearer ")
                ?.trim()

            // A different token on the failed request means another thread refreshed while this
            // one waited for the lock; retry with the newer token and keep the refresh token
            // unused.
            if (currentSession.accessToken != null &&
                !failedToken.isNullOrEmpty() &&
                failedToken != currentSession.accessToken
            ) {
                return@synchronized retryRequest(failedRequest, currentSession.accessToken!!)
            }

            val refreshToken = currentSession.refreshToken
            // With no refresh token the 401 passes through and the session is left as it is.
            if (refreshToken.isNullOrEmpty()) {
                return@synchronized null
            }

            // This blocks an OkHttp thread until the refresh returns; the refresh runs on
            // refreshClient's own dispatcher, so it cannot queue behind the calls waiting here.
            val newAccessToken = runBlocking {
                try {
                    val refreshed = refreshApi().refresh(RefreshRequest(refreshToken = refreshToken))
                    SessionManager.save(context, refreshed.toSession())
                    refreshed.accessToken
                } catch (e: Exception) {
                    null
                }
            }

            // Returning null makes OkHttp hand the original 401 response to the caller.
            if (newAccessToken == null) {
                runBlocking { runCatching { SessionManager.clear(context) } }
                return@synchronized null
            }

            return@synchronized retryRequest(failedRequest, newAccessToken)
        }
    }

    private const val LANGUAGE_HEADER = "X-App-Language"
    private const val REAUTH_HEADER = "X-Sytetro-Reauth"

    private val okHttp by lazy {
        // BASIC logs request and response lines only, not headers, so bearer tokens stay out of
        // logs.
        val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
        OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .addInterceptor(logging)
            .authenticator(refreshAuthenticator)
            // 10s connect, 20s read.
            .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(20, java.util.concurrent.TimeUnit.SECONDS)
            .build()
    }

    /**
     * The refresh goes through a dispatcher of its own: the calls waiting in the authenticator
     * hold the shared client's per-host slots (5), so a refresh queued behind them never started.
     */
    private val refreshClient by lazy { okHttp.newBuilder().dispatcher(Dispatcher()).build() }

    /**
     * Built on each refresh so it uses the base URL current at that moment.
     */
    private fun refreshApi(): ClinicApi = Retrofit.Builder()
        .baseUrl(currentBaseUrl())
        .client(refreshClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ClinicApi::class.java)

    private val apis = mutableMapOf<String, ClinicApi>()

    /** Stores the application context and loads the server config in the background. */
    fun attach(context: Context) {
        // The application context is kept so that no Activity is held by this singleton.
        appContext = context.applicationContext
        // Fetch the server-published mobile config once, on a daemon thread.
        val app = appContext ?: return
        val thread = Thread({
            runCatching { runBlocking { ServerConfig.load(app) } }
            // Push the in-app language to the server for a logged-in user.
            if (SessionManager.current.isLoggedIn) {
                runCatching { runBlocking { syncLanguage() } }
            }
        }, "clinic-server-config")
        // As a daemon, the thread never keeps the process alive on its own.
        thread.isDaemon = true
        thread.start()
    }

    fun context(): Context? = appContext

    /** Base URL resolution order: remote config ([ServerConfig]) > built-in default. */
    fun currentBaseUrl(): String {
        appContext?.let { return ServerConfig.current(it).baseUrl() }
        return DEFAULT_BASE_URL
    }

    /**
     * Pushes the user's chosen app language to the backend. Returns false
     * when no context is attached or the call fails.
     */
    suspend fun syncLanguage(): Boolean {
        val context = appContext ?: return false
        return runCatching { api.updateLanguage(UpdateLanguageRequest(language = AppLocale.current(context))) }
            .isSuccess
    }

    /**
     * Guards the non-thread-safe map; one ClinicApi is cached per distinct base URL.
     */
    @Synchronized
    private fun apiFor(baseUrl: String): ClinicApi = apis.getOrPut(baseUrl) {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ClinicApi::class.java)
    }

    /** Resolves the base URL on every access, so config changes are picked up. */
    val api: ClinicApi
        get() = apiFor(currentBaseUrl())

    /** Result of a one-shot `GET /ping` reachability probe. */
    data class PingResult(val ok: Boolean, val detail: String)

    /**
     * Quick reachability probe, distinct from [api]: ignores any token/refresh
     * logic and just hits `GET <baseUrl>/ping` directly with a short timeout,
     * returning a human-readable diagnostic either way.
     */
    suspend fun ping(baseUrl: String): PingResult {
        return try {
            // A fresh client with no interceptors or authenticator, so no token is attached and no
            // refresh is attempted.
            val client = OkHttpClient.Builder()
                .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
                .build()
            val request = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/ping")
                .get()
                .build()
            // execute() blocks the calling thread even though this is a suspend function; use
            // closes the response.
            client.newCall(request).execute().use { response ->
                PingResult(ok = response.isSuccessful, detail = "HTTP ${response.code}")
            }
        } catch (error: Exception) {
            PingResult(ok = false, detail = "${error.javaClass.simpleName}: ${error.message ?: "no details"}")
        }
    }

    private fun retryRequest(failedRequest: Request, accessToken: String) =
        failedRequest.newBuilder()
            .header("Authorization", "Bearer $accessToken")
            .header(REAUTH_HEADER, "1")
            .build()

    private val refreshLock = Any()
}
