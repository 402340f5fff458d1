/*
 * Asks a Supabase function for an AI-built commute timetable draft and turns the JSON reply into a
 * TransitAiDraft. requestTransitAiDraft checks the unlock state and inputs, builds a request body
 * with identity data attached, POSTs it on the IO dispatcher, and reads the reply. The reply's
 * draft object is read through the two private JSONObject helpers. They reduce schedule fields and
 * string lists to trimmed text. Validation errors, HTTP errors and parse errors are all thrown
 * inside runCatching, so callers receive them as a failed Result.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import android.util.Log
import com.example.wakayamaportal.R
import com.example.wakayamaportal.ai.AiAccess
import com.example.wakayamaportal.ai.aiAuthorizationToken
import com.example.wakayamaportal.ai.attachAiRequestIdentity
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun requestTransitAiDraft(
    context: Context,
    homeStation: String,
    boardingNankaiStation: String,
    manualAccessTimes: List<ManualAccessTime>,
    routePreference: String = ""
): Result<TransitAiDraft> = withContext(Dispatchers.IO) {
    // Each error() call below throws IllegalStateException, which runCatching turns into
    // Result.failure with that message.
    runCatching {
        if (!AiAccess.isAiUnlocked(context)) {
            error(AiAccess.lockedMessage())
        }

        val trimmedHome = homeStation.trim()
        if (trimmedHome.isBlank()) {
            error("自宅の最寄り駅を入力してください。")
        }

        val endpoint = context.getString(R.string.supabase_function_url).trim()
        val apiKey = context.getString(R.string.supabase_anon_key).trim()
        if (endpoint.isBlank() || apiKey.isBlank()) {
            error("AI通学設定用のSupabase設定が未設定です。")
        }

        val body = JSONObject().apply {
            put("mode", "generate_transit_settings")
            // Inputs are capped before sending, so an over-long station name is cut to 80
            // characters instead of being rejected.
            put("home_station", trimmedHome.take(80))
            put("boarding_nankai_station", boardingNankaiStation.trim().take(80))
            // via_stations sends the same boarding station text again, with a 160-character cap.
            put("via_stations", boardingNankaiStation.trim().take(160))
            // An empty manualAccessTimes list selects "nankai_direct", and an empty
            // manual_access_times array is still sent.
            put("access_mode", if (manualAccessTimes.isNotEmpty()) "manual_connection_times" else "nankai_direct")
            put(
                "manual_access_times",
                JSONArray().apply {
                    manualAccessTimes.forEach { accessTime ->
                        put(JSONObject().apply {
                            put("homeDepartureTime", accessTime.homeDepartureTime)
                            put("nankaiBoardableTime", accessTime.nankaiBoardableTime)
                        })
                    }
                }
            )
            put("route_preference", routePreference.trim().take(240))
            put("destination_station", "和歌山大学前")
        }.attachAiRequestIdentity(context)

        val connection = URL(endpoint).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = true
        connection.connectTimeout = 30_000
        connection.readTimeout = 120_000
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // The Bearer value comes from aiAuthorizationToken using the anon key, while the apikey
        // header carries the raw key.
        connection.setRequestProperty("Authorization", "Bearer ${aiAuthorizationToken(context, apiKey)}")
        connection.setRequestProperty("apikey", apiKey)

        try {
            connection.outputStream.use { output ->
                output.write(body.toString().toByteArray(Charsets.UTF_8))
            }

            val responseCode = connection.responseCode
            // A non-2xx reply is read from errorStream, which may be null; orEmpty then leaves
            // responseText as "".
            val responseText = (if (responseCode in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()

            if (responseCode !in 200..299) {
                // Prefer the server's user-facing message, then its error field, then a generic HTTP message.
                val serverMessage = runCatching { JSONObject(responseText).optString("user_message").ifBlank { JSONObject(responseText).optString("error") } }
                    .getOrDefault("")
                // For example, a 500 reply with a non-JSON body makes the parse fail and fall back
                // to "", so the message ends with "HTTP 500".
                error(serverMessage.ifBlank { "AI通学設定の作成に失敗しました。HTTP $responseCode" })
            }

            // A malformed success body makes JSONObject throw, and runCatching reports it as a
            // failure.
            val root = JSONObject(responseText)
            val draft = root.optJSONObject("draft") ?: error("AI下書きの形式を読み取れませんでした。")
            val toCampusSchedule = draft.transitScheduleTextFromJson("to_campus_schedule")
            val toCampusHolidaySchedule = draft.transitScheduleTextFromJson("to_campus_schedule_holiday")
            val fromCampusSchedule = draft.transitScheduleTextFromJson("from_campus_schedule")
            val fromCampusHolidaySchedule = draft.transitScheduleTextFromJson("from_campus_schedule_holiday")
            val sourceUrls = draft.stringListFromJson("source_urls")
            // These counts are used only in the debug log below; dw1UrlCount counts source URLs
            // containing "dw=1".
            val toCampusLineCount = parseTransitScheduleLines(toCampusSchedule).size
            val fromCampusLineCount = parseTransitScheduleLines(fromCampusSchedule).size
            val toCampusHolidayLineCount = parseTransitScheduleLines(toCampusHolidaySchedule).size
            val fromCampusHolidayLineCount = parseTransitScheduleLines(fromCampusHolidaySchedule).size
            val dw1UrlCount = sourceUrls.count { it.contains("dw=1") }
            Log.d(
                "PelbeNixTransit",
                "generate_transit_settings response to=$toCampusLineCount, from=$fromCampusLineCount, holidayTo=$toCampusHolidayLineCount, holidayFrom=$fromCampusHolidayLineCount, dw1Urls=$dw1UrlCount, hasHolidayKeys=${draft.has("to_campus_schedule_holiday")}/${draft.has("from_campus_schedule_holiday")}, usedModel=${root.optString("used_model")}"
            )
            // Only the two weekday schedules must yield parsed lines. Holiday schedules may be
            // empty without failing the request.
            if (parseTransitScheduleLines(toCampusSchedule).isEmpty() || parseTransitScheduleLines(fromCampusSchedule).isEmpty()) {
                error("時刻候補を読み取れませんでした。駅名や経由駅を少し具体的にして再試行してください。")
            }
            val dataSourceLabel = draft.optString("data_source")
            val sourceUrlArray = draft.optJSONArray("source_urls")
            // Data source label followed by the non-blank entries among the first four source URLs.
            val displaySources = buildList {
                if (dataSourceLabel.isNotBlank()) add(dataSourceLabel)
                if (sourceUrlArray != null) {
                    // This reads the raw array rather than sourceUrls, so URLs are not trimmed
                    // here. With six URLs, only indexes 0 to 3 are shown.
                    for (index in 0 until minOf(4, sourceUrlArray.length())) {
                        val url = sourceUrlArray.optString(index)
                        if (url.isNotBlank()) add(url)
                    }
                }
            }
            // Home station falls back to the trimmed input. Walk minutes default to 20 and 25 and
            // are clamped to 1..90, so 0 becomes 1 and 120 becomes 90. needs_verification defaults
            // to true when it is absent.
            TransitAiDraft(
                draft.optString("home_station").ifBlank { trimmedHome },
                draft.optString("boarding_nankai_station"),
                toCampusSchedule,
                toCampusHolidaySchedule,
                fromCampusSchedule,
                fromCampusHolidaySchedule,
                draft.optInt("campus_walk_minutes", 20).coerceIn(1, 90),
                draft.optInt("return_walk_minutes", 25).coerceIn(1, 90),
                draft.optString("route_preference"),
                displaySources.joinToString("\n"),
                sourceUrls,
                draft.stringListFromJson("notes"),
                draft.optBoolean("needs_verification", true)
            )
        } finally {
            // Runs after both success and failure, so the connection is released even when error()
            // throws above.
            connection.disconnect()
        }
    }
}


/**
 * Accepts either an array or a newline-separated string. An object element joins its non-blank
 * departure and arrival with a space, so {"departure":"7:10","arrival":"7:55"} gives "7:10 7:55".
 * Other elements use toString, and blank lines are dropped.
 */
private fun JSONObject.transitScheduleTextFromJson(key: String): String {
    val jsonArray = optJSONArray(key)
    if (jsonArray != null) {
        val lines = buildList {
            for (index in 0 until jsonArray.length()) {
                val value = jsonArray.opt(index)
                val line = when (value) {
                    is JSONObject -> listOf(
                        value.optString("departure"),
                        value.optString("arrival")
                    ).filter { it.isNotBlank() }.joinToString(" ")
                    else -> value?.toString().orEmpty()
                }
                if (line.isNotBlank()) add(line)
            }
        }
        return lines.joinToString("\n")
    }
    // A missing key yields "", and blank lines are dropped, so "\n 7:10 \n\n" reduces to "7:10".
    return optString(key).lines().map { it.trim() }.filter { it.isNotBlank() }.joinToString("\n")
}

/**
 * Returns an empty list when the key is missing or not an array. Items are trimmed and blank ones
 * are skipped.
 */
private fun JSONObject.stringListFromJson(key: String): List<String> {
    val jsonArray = optJSONArray(key) ?: return emptyList()
    return buildList {
        for (index in 0 until jsonArray.length()) {
            val item = jsonArray.optString(index).trim()
            if (item.isNotBlank()) add(item)
        }
    }
}
