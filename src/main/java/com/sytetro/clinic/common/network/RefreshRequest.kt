/*
 * Carries a refresh token as the only field of this request.
 */
package com.sytetro.clinic.common.network

data class RefreshRequest(val refreshToken: String)
