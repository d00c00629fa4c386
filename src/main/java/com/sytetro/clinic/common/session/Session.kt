package com.sytetro.clinic.common.session

/** The signed-in user as kept by [SessionManager]; an empty session means a guest. */
data class Session(
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val userId: Long? = null,
    val role: String? = null,
    val fullName: String? = null,
    val email: String? = null,
) {
    val isLoggedIn: Boolean
        get() = !accessToken.isNullOrEmpty()
}
