/*
 * Reply from the cancel-after route, carrying a single Int named cancelled.
 */
package com.sytetro.clinic.common.network

data class CancelAfterResponse(val cancelled: Int)
