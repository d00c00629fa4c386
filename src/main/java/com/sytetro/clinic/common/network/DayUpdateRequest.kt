/*
 * Describes changes to one day; every field is nullable with a null default, so any subset may be
 * set.
 */
package com.sytetro.clinic.common.network

data class DayUpdateRequest(
    val startTime: String? = null,
    val endTime: String? = null,
    val capacityTotal: Int? = null,
    val walkinReserved: Int? = null,
    val blockFrom: String? = null,
    val status: String? = null
)
