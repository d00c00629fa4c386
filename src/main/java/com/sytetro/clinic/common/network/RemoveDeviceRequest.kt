package com.sytetro.clinic.common.network

/**
 * Names the device token to stop pushing to.
 */
data class RemoveDeviceRequest(val token: String)
