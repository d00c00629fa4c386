package com.sytetro.clinic.common.network

import com.sytetro.clinic.common.session.Session

/** Maps an auth response onto a new [Session] (refresh token included). */
fun AuthResponse.toSession(): Session = Session(
    accessToken = accessToken,
    refreshToken = refreshToken,
    userId = user.id,
    role = user.role,
    fullName = user.full_name,
    email = user.email,
)

/** Refreshes the non-token fields of an existing [Session] from the given user. */
fun ApiUser.toSession(current: Session): Session = current.copy(
    userId = id,
    role = role,
    fullName = full_name,
    email = email,
)
