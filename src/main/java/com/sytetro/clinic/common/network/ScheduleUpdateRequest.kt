/*
 * Has the same single schedule list field as ScheduleResponse.
 */
package com.sytetro.clinic.common.network

data class ScheduleUpdateRequest(val schedule: List<ScheduleTemplateEntry>)
