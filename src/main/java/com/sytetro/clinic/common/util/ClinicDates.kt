package com.sytetro.clinic.common.util

import java.time.LocalDate

/** Calendar dates as the backend sends them: ISO "YYYY-MM-DD". */
object ClinicDates {
    fun today(): String = LocalDate.now().toString()

    fun addDays(date: String, days: Int): String = LocalDate.parse(date).plusDays(days.toLong()).toString()
}
