/*
 * Pairs a device token with a platform that defaults to "android".
 */
package com.sytetro.clinic.common.network

data class RegisterDeviceRequest(val token: String, val platform: String = "android")
