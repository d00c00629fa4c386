/*
 * One weekday's slot: start and end as strings, plus an active flag.
 */
package com.sytetro.clinic.common.network

data class ScheduleTemplateEntry(val weekday: Int, val start: String, val end: String, val active: Boolean)
