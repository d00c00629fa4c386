/*
 * Keeps the device's push token in a state flow, filled by a one-time fetch at startup and by
 * refresh callbacks, and keeps the backend in step with it. start must run first: it attaches the
 * API client, creates the Firebase app when configured, and launches two IO coroutines. The first
 * fetches the current token. The second watches session and token together, registering the token
 * while a user is logged in and removing it after logout. The last registered user and token pair,
 * guarded by a lock, lets repeated emissions skip redundant backend calls.
 */
package com.sytetro.clinic.common.push

import android.content.Context
import android.util.Log
import com.sytetro.clinic.common.network.ApiClient
import com.sytetro.clinic.common.network.RegisterDeviceRequest
import com.sytetro.clinic.common.network.RemoveDeviceRequest
import com.sytetro.clinic.common.session.SessionManager
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine

/**
 * Lifecycle owner for the device's FCM registration:
 * - fetches the current token at startup (best-effort),
 * - exposes [onNewToken] for token refresh callbacks,
 * - reconciles the token with the backend whenever session or token changes.
 *
 * Firebase calls are guarded by [FcmConfig.isConfigured] so the app keeps
 * running when Firebase is not configured.
 */
object FcmManager {
    private const val TAG = "FcmManager"

    /**
     * Starts as null, and the collector ignores null or blank values, so no backend call happens
     * until a token arrives.
     */
    private val _fcmToken = MutableStateFlow<String?>(null)
    val fcmToken: StateFlow<String?>
        get() = _fcmToken.asStateFlow()

    /** Last successfully registered (userId, token) pair, for idempotency. */
    @Volatile
    private var registered: Pair<Long, String>? = null

    /**
     * Held only while reading or writing registered, never across a network call.
     */
    private val lock = Any()

    /** Publishes a freshly issued FCM token. */
    fun onNewToken(token: String) {
        _fcmToken.value = token
    }

    /**
     * Warm-up path: fetch the current token and reconcile any existing session.
     */
    fun start(context: Context) {
        val app = context.applicationContext
        ApiClient.attach(app)
        ensureConfigured(app)
        // SupervisorJob keeps a failure in one launched child from cancelling the other.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope.launch { fetchInitialToken(app) }
        scope.launch {
            // combine emits once both flows have a value, then again whenever either changes, so a
            // logout or token refresh re-runs the decision below.
            combine(SessionManager.flow(app), _fcmToken) { session, token ->
                session to token
            }.collect { (session, token) ->
                if (token.isNullOrBlank()) return@collect
                if (session.isLoggedIn) {
                    // A logged-in session without a userId is skipped, not treated as a logout.
                    val userId = session.userId ?: return@collect
                    register(app, userId, token)
                } else {
                    unregister(app)
                }
            }
        }
    }

    private fun ensureConfigured(context: Context) {
        // When unconfigured, no Firebase app exists, fetchInitialToken returns early, and tokens
        // arrive only through onNewToken.
        if (!FcmConfig.isConfigured) return
        try {
            // Initializes only when no Firebase app exists yet, so an app created elsewhere is
            // left as it is.
            if (FirebaseApp.getApps(context).isEmpty()) {
                val options = FirebaseOptions.Builder()
                    .setApplicationId(FcmConfig.appId)
                    .setGcmSenderId(FcmConfig.gcmSenderId)
                    .setProjectId(FcmConfig.projectId)
                    .setApiKey(FcmConfig.apiKey)
                    .build()
                FirebaseApp.initializeApp(context, options)
                Log.i(TAG, "Firebase initialized for ${context.packageName}")
            }
        } catch (t: Exception) {
            Log.w(TAG, "Firebase init skipped", t)
        }
    }

    private suspend fun fetchInitialToken(context: Context) {
        if (!FcmConfig.isConfigured) return
        if (FirebaseApp.getApps(context).isEmpty()) return
        // Bridges the callback-based Task into a suspend call; a failed task completes with null,
        // which leaves the current token unchanged.
        val deferred = CompletableDeferred<String?>()
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                deferred.complete(if (task.isSuccessful) task.result else null)
            }
        } catch (t: Exception) {
            Log.w(TAG, "FCM token fetch unavailable (Google Play services?)", t)
            return
        }
        val token = deferred.await()
        if (!token.isNullOrBlank()) _fcmToken.value = token
    }

    private suspend fun register(context: Context, userId: Long, token: String) {
        synchronized(lock) {
            // With user 7 and token "a" already registered, re-emitting (7, "a") makes no call,
            // but (7, "b") registers again.
            if (registered?.first == userId && registered?.second == token) return
        }
        runCatching {
            ApiClient.api.registerDevice(RegisterDeviceRequest(token = token, platform = "android"))
        }.onSuccess {
            // Recorded only on success, so a failed registration is retried on the next emission.
            synchronized(lock) { registered = userId to token }
            Log.i(TAG, "registered device token for user $userId")
        }.onFailure {
            Log.w(TAG, "device token registration failed", it)
        }
    }

    private suspend fun unregister(context: Context) {
        // Removes the last registered token, not the current flow value; with nothing registered
        // it makes no call.
        val current = synchronized(lock) { registered } ?: return
        runCatching {
            ApiClient.api.removeDevice(RemoveDeviceRequest(token = current.second))
        }.onSuccess {
            // Cleared only on success, so a failed removal is retried on the next logged-out
            // emission.
            synchronized(lock) { registered = null }
            Log.i(TAG, "device token removed")
        }.onFailure {
            Log.w(TAG, "device token removal failed", it)
        }
    }
}
