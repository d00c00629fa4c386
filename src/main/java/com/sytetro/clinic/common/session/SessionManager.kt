package com.sytetro.clinic.common.session

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

/**
 * Single DataStore (Preferences) file for the app's session. Exposed as
 * a top-level extension on [Context] so every caller goes through the same
 * instance — DataStore requires that a file is only ever backed by one
 * `DataStore` object.
 */
internal val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "clinic_session")

/**
 * Store for the logged-in user's [Session], backed by Jetpack DataStore
 * (Preferences).
 *
 * Read in two ways:
 *  - [flow]: a stream of the stored session that also keeps [current] up to date.
 *  - [current] / [accessToken]: the last known snapshot, readable synchronously.
 *
 * [save], [replaceAccessToken] and [clear] are suspend writes that update
 * [current] immediately and propagate to the flow.
 */
object SessionManager {

  /**
   * Keys live in one instance so writes and reads always use the same names and types.
   */
  private class SessionKeys {
    val accessToken = stringPreferencesKey("access_token")
    val refreshToken = stringPreferencesKey("refresh_token")
    val userId = longPreferencesKey("user_id")
    val role = stringPreferencesKey("role")
    val fullName = stringPreferencesKey("full_name")
    val email = stringPreferencesKey("email")
  }

  private val keys = SessionKeys()

  /** The most recently observed session snapshot, kept in sync by [flow]. */
  @Volatile
  var current: Session = Session()
    private set

  /** Stream of the stored session; every emission also updates [current]. */
  fun flow(context: Context): Flow<Session> {
    // The application context is used so that holding the returned flow does not keep a
    // short-lived context alive.
    val appContext = context.applicationContext
    return appContext.sessionDataStore.data
      .map { prefs -> prefs.prefsToSession() }
      .onEach { current = it }
  }

  /** Synchronously returns the access token of the most recent session snapshot. */
  fun accessToken(): String? = current.accessToken

  /** Persists [session] and makes it the current snapshot. */
  suspend fun save(context: Context, session: Session) {
    // The snapshot is set before the write suspends, so [accessToken] returns the new value
    // immediately, even if the DataStore edit later fails.
    current = session
    context.sessionDataStore.edit { it.write(session) }
  }

  /** Replaces only the access token, keeping the rest of the session. */
  suspend fun replaceAccessToken(context: Context, accessToken: String) {
    // Builds on the in-memory snapshot rather than the stored one, so the new token lands on
    // whatever [current] holds, even before [flow] has been collected.
    current = current.copy(accessToken = accessToken)
    context.sessionDataStore.edit { it[keys.accessToken] = accessToken }
  }

  /** Wipes the whole session. */
  suspend fun clear(context: Context) {
    // A default [Session] matches what [prefsToSession] builds from an emptied store, so [current]
    // and the next emission agree.
    current = Session()
    context.sessionDataStore.edit { it.clear() }
  }

  // Tokens are always written (empty when absent); the other fields only when present.
  private fun MutablePreferences.write(session: Session) {
    set(keys.accessToken, session.accessToken.orEmpty())
    set(keys.refreshToken, session.refreshToken.orEmpty())
    // Absent optional fields are skipped, not removed, so saving over an existing session keeps
    // the earlier stored values for them; only [clear] removes them.
    session.userId?.let { set(keys.userId, it) }
    session.role?.let { set(keys.role, it) }
    session.fullName?.let { set(keys.fullName, it) }
    session.email?.let { set(keys.email, it) }
  }

  // Empty stored strings are read back as null.
  private fun Preferences.prefsToSession(): Session =
    Session(
      accessToken = get(keys.accessToken)?.ifEmpty { null },
      refreshToken = get(keys.refreshToken)?.ifEmpty { null },
      userId = get(keys.userId),
      role = get(keys.role)?.ifEmpty { null },
      fullName = get(keys.fullName)?.ifEmpty { null },
      email = get(keys.email)?.ifEmpty { null }
    )
}
