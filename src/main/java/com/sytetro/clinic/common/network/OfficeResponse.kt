/*
 * Wraps one OfficeLocation, whose fields all have defaults, under a location field.
 */
package com.sytetro.clinic.common.network

data class OfficeResponse(val location: OfficeLocation)
