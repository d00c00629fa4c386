/*
 * Pairs a login identifier with its password in one value.
 */
package com.sytetro.clinic.common.network

data class LoginRequest(val login: String, val password: String)
