/*
 * Describes one error issue: a message and its path segments, defaulting to empty.
 */
package com.sytetro.clinic.common.network

data class Issue(val message: String, val path: List<String> = emptyList())
