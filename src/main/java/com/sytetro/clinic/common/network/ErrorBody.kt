/*
 * Pairs an error message with optional issues, which stay null when none are given.
 */
package com.sytetro.clinic.common.network

data class ErrorBody(val message: String, val issues: List<Issue>? = null)
