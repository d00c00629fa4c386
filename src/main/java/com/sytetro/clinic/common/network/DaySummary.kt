/*
 * A condensed view of one day: total capacity, remaining online and walk-in places, and slot
 * timing.
 */
package com.sytetro.clinic.common.network

data class DaySummary(
    val date: String,
    val available: Boolean,
    val capacityTotal: Int,
    val remainingOnline: Int,
    val remainingWalkin: Int,
    val slotMinutes: Int = 30,
    val arrivalLeadMinutes: Int = 30
)
