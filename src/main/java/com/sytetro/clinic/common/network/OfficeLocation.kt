package com.sytetro.clinic.common.network

/** Office address with optional coordinates. */
data class OfficeLocation(
    val address: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
)
