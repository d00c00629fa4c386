/*
 * Carries a language code, which is "en" when none is passed.
 */
package com.sytetro.clinic.common.network

data class LanguageResponse(val language: String = "en")
