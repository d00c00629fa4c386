/*
 * An Exception with a required message and an optional cause, null by default.
 */
package com.sytetro.clinic.common.network

class ApiException(message: String, cause: Throwable? = null) : Exception(message, cause)
