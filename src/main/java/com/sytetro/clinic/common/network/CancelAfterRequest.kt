/*
 * Request body for the cancel-after route, holding the time as a string.
 */
package com.sytetro.clinic.common.network

data class CancelAfterRequest(val time: String)
