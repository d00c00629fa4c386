/*
 * Wraps a list of DaySummary entries under a days field.
 */
package com.sytetro.clinic.common.network

data class DaysResponse(val days: List<DaySummary>)
