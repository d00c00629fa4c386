/*
 * Pairs an ApiUser with an access token and a refresh token, all non-null.
 */
package com.sytetro.clinic.common.network

data class AuthResponse(
    val user: ApiUser,
    val accessToken: String,
    val refreshToken: String,
)
