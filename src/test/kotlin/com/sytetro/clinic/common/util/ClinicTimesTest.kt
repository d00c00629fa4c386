/*
 * Checks ClinicTimes and ClinicDates on string inputs: shifting clock times by minutes, trimming
 * seconds for labels, 12-hour formatting, and adding days across month, year and leap-day
 * boundaries.
 */
package com.sytetro.clinic.common.util

import org.junit.Assert.assertEquals
import org.junit.Test

class ClinicTimesTest {
    @Test
    fun clockTimesWrapAtMidnightAndReadIn12Hours() {
        // Shifts wrap within one day, so 00:10 minus 30 minutes gives 23:40, and an input with
        // seconds comes back as HH:mm.
        assertEquals("23:40", ClinicTimes.shift("00:10", -30))
        assertEquals("00:15", ClinicTimes.shift("23:45:00", 30))
        assertEquals("08:15", ClinicTimes.shift("09:00", -45))
        assertEquals("09:05", ClinicTimes.label("09:05:30"))
        assertEquals("09:00 – 09:30", ClinicTimes.intervalLabel("09:00:00", "09:30"))
        // Hour 0 reads as 12 AM, hour 12 as PM, and afternoon hours drop the leading zero.
        assertEquals("12:05 AM", ClinicTimes.to12h("00:05"))
        assertEquals("12:30 PM", ClinicTimes.to12h("12:30"))
        assertEquals("1:05 PM", ClinicTimes.to12h("13:05"))
    }

    @Test
    fun addDaysCrossesMonthYearAndLeapDay() {
        assertEquals("2026-01-01", ClinicDates.addDays("2025-12-31", 1))
        assertEquals("2024-02-29", ClinicDates.addDays("2024-02-28", 1))
        assertEquals("2026-02-28", ClinicDates.addDays("2026-03-01", -1))
        assertEquals("2027-01-13", ClinicDates.addDays("2026-12-31", 13))
    }
}
