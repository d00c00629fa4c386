/*
 * Request body that carries only a new status string.
 */
package com.sytetro.clinic.common.network

data class StatusRequest(val status: String)
