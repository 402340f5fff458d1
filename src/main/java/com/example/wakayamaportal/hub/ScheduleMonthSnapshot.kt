/*
 * Checks a saved schedule JSON and returns a day-by-day copy. The range must start on the first of
 * a month and end on the last day of the next month. Every saved day key must be a real date
 * inside that range, and every event must have a non-blank name. Failed checks throw
 * IllegalArgumentException; malformed JSON or missing fields throw JSONException.
 */
package com.example.wakayamaportal.hub

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ScheduleMonthSnapshot {
    @Throws(ParseException::class, JSONException::class)
    fun validated(json: String): JSONObject {
        val root = JSONObject(json)
        // Non-lenient parsing rejects impossible dates such as a thirteenth month instead of
        // rolling them over.
        val formatter = SimpleDateFormat("yyyyMMdd", Locale.JAPAN).apply { isLenient = false }
        val startKey = root.getString("rangeStartKey")
        val endKey = root.getString("rangeEndKey")
        val start = parseDate(formatter, startKey)
        val calendar = Calendar.getInstance(Locale.JAPAN).apply { time = start }
        require(calendar[Calendar.DAY_OF_MONTH] == 1) { "月初からの予定が必要です。" }
        // Adding two months and then going back one day lands on the last day of the following
        // month, whatever its length.
        val end = (calendar.clone() as Calendar).apply { add(Calendar.MONTH, 2); add(Calendar.DAY_OF_MONTH, -1) }
        require(endKey == formatter.format(end.time)) { "2か月分の予定を取得してください。" }

        val sourceDays = root.getJSONObject("days")
        val keys = sourceDays.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            parseDate(formatter, key)
            // Plain string comparison works here because fixed eight-digit keys sort in date
            // order.
            require(key in startKey..endKey) { "保存範囲外の予定です。" }
            val items = sourceDays.getJSONArray(key)
            for (index in 0 until items.length()) {
                require(items.getJSONObject(index).optString("name").isNotBlank()) { "予定の名前を読み込めません。" }
            }
        }

        // Every day of the range gets an entry, empty when no events were saved for it.
        val completeDays = JSONObject()
        // Walks a clone so the start calendar is unchanged, visiting every day from start through
        // end inclusive.
        val cursor = calendar.clone() as Calendar
        while (cursor <= end) {
            val key = formatter.format(cursor.time)
            completeDays.put(key, sourceDays.optJSONArray(key) ?: JSONArray())
            cursor.add(Calendar.DAY_OF_MONTH, 1)
        }
        return completeDays
    }

    /**
     * The regex is needed because SimpleDateFormat.parse accepts trailing text and short digit
     * runs.
     */
    private fun parseDate(formatter: SimpleDateFormat, value: String): Date =
        value.takeIf { Regex("\\d{8}").matches(it) }?.let(formatter::parse) ?: throw IllegalArgumentException("予定の日付を読み込めません。")
}
