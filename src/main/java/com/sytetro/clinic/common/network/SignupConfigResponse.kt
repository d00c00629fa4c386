/*
 * Carries the doctor signup flags, both false when omitted.
 */
package com.sytetro.clinic.common.network

data class SignupConfigResponse(
    val doctorSignupEnabled: Boolean = false,
    val doctorSignupCodeRequired: Boolean = false
)
