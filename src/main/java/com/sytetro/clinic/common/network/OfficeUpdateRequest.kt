package com.sytetro.clinic.common.network

/** Update body for the office address; coordinates are optional. */
data class OfficeUpdateRequest(
    val address: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
)
