/*
 * Body for cancelling an appointment, where the reason is optional and defaults to null.
 */
package com.sytetro.clinic.common.network

data class CancelRequest(val reason: String? = null)
