/*
 * Holds one day's schedule: opening hours, online and walk-in capacity with confirmed and
 * remaining counts, an optional blockedFrom time and per-slot entries.
 */
package com.sytetro.clinic.common.network

/**
 * Only four fields have defaults, so all others must be supplied.
 */
data class DaySlotsResponse(
    val date: String,
    val available: Boolean,
    val status: String = "open",
    val start: String,
    val end: String,
    val capacityTotal: Int,
    val walkinReserved: Int,
    val onlineCapacity: Int,
    val confirmedOnline: Int,
    val confirmedWalkin: Int,
    val remainingOnline: Int,
    val remainingWalkin: Int,
    val blockedFrom: String?,
    val slots: List<SlotInfo>,
    val slotMinutes: Int = 30,
    val arrivalLeadMinutes: Int = 30,
    val capacityPerSlot: Int = 3
)
