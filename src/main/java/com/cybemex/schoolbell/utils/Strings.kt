/*
 * Extension functions that format a millisecond count as a clock-style duration, split into hours,
 * minutes, seconds and, in one variant, milliseconds.
 */
package com.cybemex.schoolbell.utils

import java.util.concurrent.TimeUnit

fun Long.toHHMMSSmmm(): String {
    val formatString = "%02d:%02d:%02d:%03d"
    // Hours are not wrapped at 24, so 100 hours prints as "100".
    val h = TimeUnit.MILLISECONDS.toHours(this)
    // Each field subtracts the whole larger units already counted, e.g. 3723004 ms gives 1 h, 2 m,
    // 3 s, 4 ms, formatted "01:02:03:004".
    val m =
        TimeUnit.MILLISECONDS.toMinutes(this) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(this))
    val s =
        TimeUnit.MILLISECONDS.toSeconds(this) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(this))
    val ms = this - TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(this))
    return String.format(formatString, h, m, s, ms)
}

/**
 * Leftover milliseconds are dropped, not rounded, so 1999 ms gives "00:00:01".
 */
fun Long.toHHMMSS(): String {
    val formatString = "%02d:%02d:%02d"

    val h = TimeUnit.MILLISECONDS.toHours(this)
    val m =
        TimeUnit.MILLISECONDS.toMinutes(this) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(this))

    val s =
        TimeUnit.MILLISECONDS.toSeconds(this) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(this))
    return String.format(formatString, h, m, s)
}
