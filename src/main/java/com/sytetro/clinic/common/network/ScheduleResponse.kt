/*
 * Wraps a list of schedule template entries in one schedule field.
 */
package com.sytetro.clinic.common.network

data class ScheduleResponse(val schedule: List<ScheduleTemplateEntry>)
