package com.sytetro.clinic.common.util

/** Clock times as the backend sends them: "HH:MM" (seconds, or a following "–end", ignored). */
object ClinicTimes {
    private fun minutesOf(time: String): Int {
        val (h, m) = time.trim().take(5).split(':').map { it.trim().toInt() }
        return h * 60 + m
    }

    private fun format(minutes: Int): String {
        val m = Math.floorMod(minutes, 24 * 60)
        return "%02d:%02d".format(m / 60, m % 60)
    }

    /** [time] moved by [minutes] (negative for earlier), wrapping around midnight. */
    fun shift(time: String, minutes: Int): String = format(minutesOf(time) + minutes)

    /** "HH:MM" without seconds. */
    fun label(time: String): String = format(minutesOf(time))

    fun intervalLabel(start: String, end: String): String = "${label(start)} – ${label(end)}"

    /** 12-hour clock, e.g. "13:05" gives "1:05 PM". */
    fun to12h(time: String): String {
        val minutes = minutesOf(time)
        val h = minutes / 60 % 24
        val hour = if (h % 12 == 0) 12 else h % 12
        return "%d:%02d %s".format(hour, minutes % 60, if (h < 12) "AM" else "PM")
    }
}
