/*
 * Turns a Retry-After value into an absolute epoch-millisecond time, accepting delay seconds or an
 * HTTP date; returns null otherwise.
 */
package com.example.wakayamaportal.media_summary_v2

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale

internal fun parseRelayRetryAfter(header: String, now: Long = System.currentTimeMillis()): Long? {
    val raw = header.trim()
    raw.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 }?.let { seconds ->
        val delay = (seconds * 1_000.0).toLong()
        // For example, "1.5" with now=1000 gives 2500, and a huge delay clamps to Long.MAX_VALUE
        // instead of overflowing.
        return if (delay > Long.MAX_VALUE - now) Long.MAX_VALUE else now + delay
    }
    val position = ParsePosition(0)
    val parser = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply {
        isLenient = false
    }
    val parsed = parser.parse(raw, position)
    // A date followed by extra text yields null.
    return parsed?.time?.takeIf { position.index == raw.length }
}
