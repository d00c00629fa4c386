package com.sytetro.clinic.common.network

/** Target {date, slotStart} for a move. */
data class MoveRequest(val date: String, val slotStart: String)
