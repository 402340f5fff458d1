/*
 * Holds the mutable state of one timetable scrape run, with a Handler bound to the main looper.
 * The run is active only while it is neither finished nor disposed.
 */
package com.example.wakayamaportal.timetable

import android.os.Handler
import android.os.Looper
import java.util.LinkedHashMap

/** 時間割スクレイプの実行状態 */
internal class TimetableScrapeRun {
    val handler = Handler(Looper.getMainLooper())
    val retries: MutableMap<String, Int> = mutableMapOf()
    val quarters: MutableSet<Int> = mutableSetOf()
    val pending: LinkedHashMap<Int, String> = LinkedHashMap()
    val processedUrls: MutableSet<String> = mutableSetOf()

    var pageVersion = 0

    var finished = false

    var disposed = false

    val active: Boolean get() = !finished && !disposed
}
