/*
 * Request body carrying only the language value for a language update.
 */
package com.sytetro.clinic.common.network

data class UpdateLanguageRequest(
    val language: String,
)
