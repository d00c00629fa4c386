/*
 * Holds one ErrorBody in a field named error, compared by value.
 */
package com.sytetro.clinic.common.network

data class ApiErrorBody(val error: ErrorBody)
