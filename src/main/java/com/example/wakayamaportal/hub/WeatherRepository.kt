/*
 * Fetches a seven-day Open-Meteo forecast over HttpURLConnection, turns it into a WeatherSnapshot
 * of display-ready Japanese text, and caches the raw payload in SharedPreferences. fetch builds
 * the URL, reads a size-capped body, wraps it in an envelope with the place label and fallback
 * flag, parses it, and only then stores the envelope with time, position and version. The load
 * methods read that envelope back through decodeWeatherCache, which decides freshness and re-runs
 * the same parser against the current clock, so hourly and daily rows are windowed to now rather
 * than to fetch time. Every date and hour comparison uses Asia/Tokyo local time.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject


/**
 * Holds only the Context used to reach the cache; fetch does its network I/O on the calling
 * thread.
 */
class WeatherRepository(private val context: Context) {
    /**
     * Returns a snapshot only when the cache matches this position and counts as fresh under
     * decodeWeatherCache; otherwise null.
     */
    fun loadFreshCached(latitude: Double, longitude: Double): WeatherSnapshot? {
        return loadCached(latitude, longitude, requireFresh = true)
    }

    /**
     * Also returns expired or previous-version entries, marked isStale, as long as the position
     * matches and the payload parses.
     */
    fun loadCached(latitude: Double, longitude: Double): WeatherSnapshot? {
        return loadCached(latitude, longitude, requireFresh = false)
    }

    private fun loadCached(latitude: Double, longitude: Double, requireFresh: Boolean): WeatherSnapshot? {
        // Non-finite coordinates never match a cache entry.
        if (!latitude.isFinite() || !longitude.isFinite()) return null
        val prefs = context.getSharedPreferences("wakayama_weather_cache", Context.MODE_PRIVATE)
        // The NaN defaults make a missing entry fail the finite check below; positions are stored
        // as Float, so they keep only about seven significant digits.
        val cachedLatitude = prefs.getFloat("cache_lat", Float.NaN).toDouble()
        val cachedLongitude = prefs.getFloat("cache_lon", Float.NaN).toDouble()
        // The cache only applies when it was stored for roughly the same position.
        if (!cachedLatitude.isFinite() ||
            !cachedLongitude.isFinite() ||
            kotlin.math.abs(cachedLatitude - latitude) > 0.05 ||
            kotlin.math.abs(cachedLongitude - longitude) > 0.05
        ) {
            // Example: cached 34.2655 and requested 34.32 differ by 0.0545, more than 0.05, so no
            // cache is used.
            return null
        }

        // These literal keys must stay the ones fetch writes; a missing JSON string or zero
        // timestamp makes decodeWeatherCache return null.
        return decodeWeatherCache(
            raw = prefs.getString("cache_json", null),
            checkedAt = prefs.getLong("cache_at", 0L),
            version = prefs.getInt("cache_version", 0),
            freshOnly = requireFresh
        )
    }

    /**
     * Throws on an out-of-range coordinate, non-2xx status, oversized body, network failure or
     * unparsable payload, and in each of those cases the stored cache is left as it was.
     */
    fun fetch(
        latitude: Double,
        longitude: Double,
        placeLabel: String,
        fallbackLocation: Boolean
    ): WeatherSnapshot {
        // The URL is built before the try block, so a coordinate rejected by
        // buildWeatherForecastUrl throws before any connection opens.
        val connection = URL(buildWeatherForecastUrl(latitude, longitude)).openConnection() as HttpURLConnection
        val rawPayload = try {
            connection.requestMethod = "GET"
            connection.setRequestProperty("User-Agent", "WakayamaPortalApp/1.0")
            connection.setRequestProperty("Accept", "application/json")
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            // Reading responseCode sends the request and waits for the status line.
            val responseCode = connection.responseCode
            check(responseCode in 200..299) { "天気サービスから応答を取得できませんでした。" }
            // contentLength is -1 when the server sends no length, which passes here;
            // readWeatherResponse then enforces the same cap while streaming.
            check(connection.contentLength <= WeatherOpenMeteoMaxBytes) { "天気データが大きすぎます。" }
            connection.inputStream.use { readWeatherResponse(it) }
        } finally {
            // Runs on success and on every failure path above.
            connection.disconnect()
        }
        val now = System.currentTimeMillis()
        // Storing the label and fallback flag beside the unmodified payload lets a cached entry
        // rebuild the same snapshot without geocoding again.
        val envelope = JSONObject().apply {
            put("placeLabel", placeLabel)
            put("isFallbackLocation", fallbackLocation)
            put("payload", JSONObject(rawPayload))
        }
        // Parsing before the cache write means a payload that fails parseWeatherSnapshot's checks
        // throws here and never replaces a good cache entry.
        val snapshot = parseWeatherSnapshot(
            root = envelope,
            checkedAt = now,
            nowMillis = now
        )
        // SharedPreferences.apply writes in the background, so the snapshot is returned without
        // waiting for disk.
        context.getSharedPreferences("wakayama_weather_cache", Context.MODE_PRIVATE).edit().apply {
            putString("cache_json", envelope.toString())
            putLong("cache_at", now)
            putFloat("cache_lat", latitude.toFloat())
            putFloat("cache_lon", longitude.toFloat())
            // This number must equal WEATHER_CACHE_VERSION, or decodeWeatherCache will reject or
            // never treat as fresh what was just written.
            putInt("cache_version", 7)
        }.apply()
        return snapshot
    }
}

/**
 * One MiB cap on the declared Content-Length, the same size as WEATHER_RESPONSE_LIMIT.
 */
private const val WeatherOpenMeteoMaxBytes = 1024 * 1024

private const val KEY_WEATHER_CACHE_AT = "cache_at"

private const val KEY_WEATHER_CACHE_JSON = "cache_json"

private const val KEY_WEATHER_CACHE_VERSION = "cache_version"

private const val KEY_WEATHER_CACHE_LAT = "cache_lat"

private const val KEY_WEATHER_CACHE_LON = "cache_lon"

/**
 * Thirty minutes, the greatest age at which an entry can still count as fresh.
 */
private const val WEATHER_CACHE_MILLIS = 1800000L

/**
 * Entries with this version or the one before it decode; only this version can be fresh.
 */
private const val WEATHER_CACHE_VERSION = 7

/**
 * Shown for any value that is missing, non-finite or out of range.
 */
private const val WEATHER_MISSING = "—"

private const val WEATHER_PREFS_NAME = "wakayama_weather_cache"

/**
 * Used as a byte cap on the streamed body and as a character cap on a cached string.
 */
private const val WEATHER_RESPONSE_LIMIT = 1048576

private const val WEATHER_USER_AGENT = "WakayamaPortalApp/1.0"

/**
 * Fixed zone so day and hour matching does not depend on the device time zone.
 */
private val WeatherTokyoZone: ZoneId = ZoneId.of("Asia/Tokyo")

/**
 * Requests current, hourly and seven-day daily fields with Tokyo times, Celsius, m/s and mm; the
 * parsers still convert if the response reports other units.
 */
internal fun buildWeatherForecastUrl(latitude: Double, longitude: Double): String {
    // NaN, infinite or out-of-range coordinates throw IllegalArgumentException.
    require(latitude.isFinite() && latitude in -90.0..90.0)
    require(longitude.isFinite() && longitude in -180.0..180.0)
    return "https://api.open-meteo.com/v1/forecast" +
        "?latitude=$latitude&longitude=$longitude" +
        "&current=temperature_2m,relative_humidity_2m,apparent_temperature,precipitation,weather_code,cloud_cover,surface_pressure,wind_speed_10m,wind_direction_10m,visibility" +
        "&hourly=temperature_2m,apparent_temperature,weather_code,precipitation_probability,precipitation,wind_speed_10m" +
        "&daily=weather_code,temperature_2m_max,temperature_2m_min,precipitation_probability_max,precipitation_sum,wind_speed_10m_max,sunrise,sunset,uv_index_max" +
        "&forecast_days=7&timezone=Asia%2FTokyo" +
        "&temperature_unit=celsius&wind_speed_unit=ms&precipitation_unit=mm"
}

/**
 * Copies the stream into memory in DEFAULT_BUFFER_SIZE chunks and decodes it as UTF-8; closing the
 * stream is left to the caller.
 */
internal fun readWeatherResponse(
    input: InputStream,
    limit: Int = WEATHER_RESPONSE_LIMIT
): String {
    require(limit > 0)
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        // Checked before each write, so a body of exactly limit bytes passes and one byte more
        // throws IllegalStateException.
        check(output.size() + read <= limit) { "天気データが大きすぎます。" }
        output.write(buffer, 0, read)
    }
    return output.toString(Charsets.UTF_8.name())
}

internal fun decodeWeatherCache(
    raw: String?,
    checkedAt: Long,
    version: Int,
    nowMillis: Long = System.currentTimeMillis(),
    freshOnly: Boolean = false
): WeatherSnapshot? {
    // Rejects a missing, blank or oversized string, a non-positive timestamp, and any version
    // outside 6..7 (one behind WEATHER_CACHE_VERSION up to it).
    if (
        raw.isNullOrBlank() ||
        raw.length > WEATHER_RESPONSE_LIMIT ||
        checkedAt <= 0L ||
        version !in (WEATHER_CACHE_VERSION - 1)..WEATHER_CACHE_VERSION
    ) {
        return null
    }
    // A negative age, such as after the clock moves backwards, is never fresh.
    val ageMillis = nowMillis - checkedAt
    // Fresh only for the current cache version, within the cache window and on the same Tokyo day.
    val canUseAsFresh = version == WEATHER_CACHE_VERSION &&
        ageMillis in 0..WEATHER_CACHE_MILLIS &&
        weatherTokyoTime(checkedAt).toLocalDate() ==
        weatherTokyoTime(nowMillis).toLocalDate()
    // Example: stored at 23:50 and read at 00:10 Tokyo time is 20 minutes old but on a new day, so
    // it is stale, and with freshOnly it returns null.
    if (freshOnly && !canUseAsFresh) return null
    // Any parse failure becomes null instead of an exception; hourly and daily rows are windowed
    // to nowMillis, not to checkedAt.
    return runCatching {
        parseWeatherSnapshot(
            root = JSONObject(raw),
            checkedAt = checkedAt,
            nowMillis = nowMillis
        ).copy(isStale = !canUseAsFresh)
    }.getOrNull()
}

/**
 * Shared by fetch and the cache path; expects the envelope with payload, placeLabel and
 * isFallbackLocation, and throws if payload is absent or flagged as an error.
 */
internal fun parseWeatherSnapshot(
    root: JSONObject,
    checkedAt: Long,
    nowMillis: Long = System.currentTimeMillis()
): WeatherSnapshot {
    val payload = root.getJSONObject("payload")
    require(!payload.optBoolean("error", false)) { "天気データを読み取れませんでした。" }
    // A missing current block becomes an empty object, so every current field falls back to the
    // placeholder.
    val current = payload.optJSONObject("current") ?: JSONObject()
    val currentUnits = payload.optJSONObject("current_units")
    val now = weatherTokyoTime(nowMillis)
    val hourly = nextWeatherHours(
        hourly = payload.optJSONObject("hourly"),
        units = payload.optJSONObject("hourly_units"),
        now = now
    )
    val daily = nextWeatherDays(
        daily = payload.optJSONObject("daily"),
        units = payload.optJSONObject("daily_units"),
        today = now.toLocalDate()
    )
    // Throws unless a parsable current time, an hourly row within 24 hours or a daily row within
    // seven days exists.
    require(
        weatherDateTime(current, "time") != null ||
            hourly.isNotEmpty() ||
            daily.isNotEmpty()
    ) { "天気データを読み取れませんでした。" }
    // High and low come from the row dated today, not from the first row, so they are placeholders
    // when today is absent.
    val today = daily.firstOrNull { it.date == now.toLocalDate().toString() }
    // Both sides come from LocalDateTime.toString, so at 14:37 this finds the row whose dateTime
    // ends in T14:00.
    val currentHour = hourly.firstOrNull {
        it.dateTime == now.truncatedTo(ChronoUnit.HOURS).toString()
    }
    // The current block requests no probability, so this hour's hourly value is used; "43%" parses
    // back to 43 and the placeholder to null.
    val precipitationProbability = currentHour
        ?.precipitationProbabilityText
        ?.removeSuffix("%")
        ?.toIntOrNull()
    // Negative current precipitation is dropped as invalid.
    val rainMillimeters = weatherNumber(current, "precipitation")
        ?.takeIf { it >= 0.0 }
    val rain = weatherRainText(
        value = rainMillimeters,
        units = currentUnits,
        field = "precipitation",
        perHour = false
    )
    val wind = weatherWindText(
        value = weatherNumber(current, "wind_speed_10m"),
        units = currentUnits,
        field = "wind_speed_10m"
    )
    // A blank label or the literal string "null" falls back to the campus label.
    val placeLabel = root.optString("placeLabel", "和歌山大学周辺")
        .takeUnless { it.isBlank() || it == "null" }
        ?: "和歌山大学周辺"
    return WeatherSnapshot(
        placeLabel = placeLabel,
        temperatureText = weatherTemperatureText(
            weatherNumber(current, "temperature_2m"),
            currentUnits,
            "temperature_2m"
        ),
        dailyMaxTemperatureText = today?.highTemperatureText
            ?: WEATHER_MISSING,
        dailyMinTemperatureText = today?.lowTemperatureText
            ?: WEATHER_MISSING,
        conditionText = weatherLabel(weatherNumber(current, "weather_code")?.toInt()),
        precipitationText = when {
            // Example: 0.4mm with 60% gives "雨量 0.4mm / 60%"; 0.0mm with 30% skips this case and
            // gives "降水 30%"; an amount without probability gives "雨量" and the amount.
            rainMillimeters != null &&
                rainMillimeters > 0.0 &&
                precipitationProbability != null -> {
                "雨量 $rain / $precipitationProbability%"
            }
            precipitationProbability != null -> "降水 $precipitationProbability%"
            rainMillimeters != null -> "雨量 $rain"
            else -> "降水 $WEATHER_MISSING"
        },
        windText = if (wind == WEATHER_MISSING) WEATHER_MISSING else "風 $wind",
        shortAdvice = toShortWeatherAdvice(
            hours = hourly,
            currentProbabilityPercent = precipitationProbability
        ),
        checkedAtMillis = checkedAt,
        isFallbackLocation = root.optBoolean("isFallbackLocation", false),
        apparentTemperatureText = weatherTemperatureText(
            weatherNumber(current, "apparent_temperature"),
            currentUnits,
            "apparent_temperature"
        ),
        humidityText = weatherPercentageText(
            weatherNumber(current, "relative_humidity_2m")
        ),
        cloudCoverText = weatherPercentageText(
            weatherNumber(current, "cloud_cover")
        ),
        pressureText = weatherNumber(current, "surface_pressure")
            ?.takeIf { it > 0.0 }
            ?.let { "${it.roundToInt()}hPa" }
            ?: WEATHER_MISSING,
        visibilityText = weatherNumber(current, "visibility")
            ?.takeIf { it >= 0.0 }
            ?.let { "${oneDecimal(it / 1000.0)}km" }
            ?: WEATHER_MISSING,
        windDirectionText = weatherWindDirection(
            weatherNumber(current, "wind_direction_10m")
        ),
        currentPrecipitationText = rain,
        hourly = hourly,
        daily = daily
    )
}

/**
 * Keeps rows from the start of the current hour up to but not including 24 hours later,
 * deduplicated by time with the first index kept, sorted, at most 24; at 14:37 that is 14:00
 * through 13:00 the next day.
 */
private fun nextWeatherHours(
    hourly: JSONObject?,
    units: JSONObject?,
    now: LocalDateTime
): List<WeatherHourForecast> {
    if (hourly == null) return emptyList()
    val times = hourly.optJSONArray("time") ?: return emptyList()
    val firstTime = now.truncatedTo(ChronoUnit.HOURS)
    val endTime = firstTime.plusHours(24L)
    return (0 until times.length())
        .mapNotNull { index ->
            val time = weatherDateTime(times, index)
            // Rows whose time does not parse are skipped.
            if (time == null || time < firstTime || time >= endTime) return@mapNotNull null
            // The original index is kept so each parallel array is read at the same position; a
            // short or absent array gives the placeholder for that field.
            time to index
        }
        .distinctBy { (time, _) -> time }
        .sortedBy { (time, _) -> time }
        .take(24)
        .map { (dateTime, index) ->
            val dateTimeText = dateTime.toString()
            // take(5) leaves "HH:mm".
            WeatherHourForecast(
                timeText = dateTime.toLocalTime().toString().take(5),
                temperatureText = weatherTemperatureText(
                    weatherNumber(hourly.optJSONArray("temperature_2m"), index),
                    units,
                    "temperature_2m"
                ),
                conditionText = weatherLabel(
                    weatherNumber(hourly.optJSONArray("weather_code"), index)?.toInt()
                ),
                precipitationProbabilityText = weatherPercentageText(
                    weatherNumber(hourly.optJSONArray("precipitation_probability"), index)
                ),
                precipitationAmountText = weatherRainText(
                    weatherNumber(hourly.optJSONArray("precipitation"), index),
                    units,
                    "precipitation",
                    perHour = true
                ),
                dateTime = dateTimeText,
                apparentTemperatureText = weatherTemperatureText(
                    weatherNumber(hourly.optJSONArray("apparent_temperature"), index),
                    units,
                    "apparent_temperature"
                ),
                windText = weatherWindText(
                    weatherNumber(hourly.optJSONArray("wind_speed_10m"), index),
                    units,
                    "wind_speed_10m"
                )
            )
        }
}

/**
 * Keeps rows dated today through today plus six days inclusive, deduplicated by date with the
 * first index kept, sorted, at most seven.
 */
private fun nextWeatherDays(
    daily: JSONObject?,
    units: JSONObject?,
    today: LocalDate
): List<WeatherDayForecast> {
    if (daily == null) return emptyList()
    val dates = daily.optJSONArray("time") ?: return emptyList()
    val lastDate = today.plusDays(6L)
    return (0 until dates.length())
        .mapNotNull { index ->
            val date = runCatching {
                // Entries that are not an ISO date are skipped.
                LocalDate.parse(dates.optString(index))
            }.getOrNull()
            if (date == null || date < today || date > lastDate) return@mapNotNull null
            date to index
        }
        .distinctBy { (date, _) -> date }
        .sortedBy { (date, _) -> date }
        .take(7)
        .map { (date, index) ->
            WeatherDayForecast(
                date = date.toString(),
                conditionText = weatherLabel(
                    weatherNumber(daily.optJSONArray("weather_code"), index)?.toInt()
                ),
                highTemperatureText = weatherTemperatureText(
                    weatherNumber(daily.optJSONArray("temperature_2m_max"), index),
                    units,
                    "temperature_2m_max"
                ),
                lowTemperatureText = weatherTemperatureText(
                    weatherNumber(daily.optJSONArray("temperature_2m_min"), index),
                    units,
                    "temperature_2m_min"
                ),
                precipitationProbabilityText = weatherPercentageText(
                    weatherNumber(
                        daily.optJSONArray("precipitation_probability_max"),
                        index
                    )
                ),
                precipitationAmountText = weatherRainText(
                    weatherNumber(daily.optJSONArray("precipitation_sum"), index),
                    units,
                    "precipitation_sum",
                    perHour = false
                ),
                windText = weatherWindText(
                    weatherNumber(daily.optJSONArray("wind_speed_10m_max"), index),
                    units,
                    "wind_speed_10m_max"
                ),
                sunriseText = weatherDateTime(daily.optJSONArray("sunrise"), index)
                    ?.toLocalTime()
                    ?.toString()
                    ?.take(5)
                    ?: WEATHER_MISSING,
                sunsetText = weatherDateTime(daily.optJSONArray("sunset"), index)
                    ?.toLocalTime()
                    ?.toString()
                    ?.take(5)
                    ?: WEATHER_MISSING,
                uvIndexText = weatherNumber(daily.optJSONArray("uv_index_max"), index)
                    ?.takeIf { it >= 0.0 }
                    ?.let(::oneDecimal)
                    ?: WEATHER_MISSING
            )
        }
}

/**
 * Converts epoch milliseconds to Tokyo wall-clock time.
 */
private fun weatherTokyoTime(millis: Long): LocalDateTime =
    Instant.ofEpochMilli(millis).atZone(WeatherTokyoZone).toLocalDateTime()

/**
 * A null array, missing index or unparsable text gives null.
 */
private fun weatherDateTime(values: JSONArray?, index: Int): LocalDateTime? =
    if (values == null) null else runCatching {
        LocalDateTime.parse(values.optString(index))
    }.getOrNull()

private fun weatherDateTime(values: JSONObject, key: String): LocalDateTime? =
    runCatching { LocalDateTime.parse(values.optString(key)) }.getOrNull()

/**
 * Missing, non-numeric or non-finite values give null.
 */
private fun weatherNumber(values: JSONObject, key: String): Double? =
    values.optDouble(key, Double.NaN).takeIf(Double::isFinite)

private fun weatherNumber(values: JSONArray?, index: Int): Double? =
    values?.optDouble(index, Double.NaN)?.takeIf(Double::isFinite)

/**
 * Example: 42.6 gives "43%", while 120 or a negative value gives the placeholder.
 */
private fun weatherPercentageText(value: Double?): String =
    value?.takeIf { it in 0.0..100.0 }?.roundToInt()?.let { "$it%" } ?: WEATHER_MISSING

private fun weatherTemperatureText(value: Double?, units: JSONObject?, field: String): String =
    value?.let {
        // Example: 68°F becomes 20℃; any unit string other than "°F" is taken as Celsius.
        val inCelsius = if (units?.optString(field) == "°F") ((it - 32.0) / 1.8) else it
        "${inCelsius.roundToInt()}℃"
    } ?: WEATHER_MISSING

private fun weatherWindText(value: Double?, units: JSONObject?, field: String): String {
    // Negative speeds are treated as invalid.
    if (value == null || value < 0.0) return WEATHER_MISSING
    // Unknown or missing units are treated as km/h.
    val metersPerSecond = when (units?.optString(field, "km/h")) {
        "m/s", "ms" -> value
        "mph", "mp/h" -> value * 0.44704
        "kn", "knots" -> value * 0.514444
        else -> value / 3.6
    }
    // Example: 18 km/h becomes 5.0m/s and 10 mph becomes 4.5m/s.
    return "${oneDecimal(metersPerSecond)}m/s"
}

private fun weatherRainText(
    value: Double?,
    units: JSONObject?,
    field: String,
    perHour: Boolean
): String {
    if (value == null || value < 0.0) return WEATHER_MISSING
    // Example: 0.12 inch becomes 3.048 and shows as 3.0mm; an exact zero shows as 0, not 0.0.
    val millimeters = if (units?.optString(field) == "inch") value * 25.4 else value
    val amount = if (millimeters == 0.0) "0" else oneDecimal(millimeters)
    return "$amount${if (perHour) "mm/h" else "mm"}"
}

private fun weatherWindDirection(value: Double?): String {
    // Eight 45-degree sectors shifted by 22.5 so north covers 337.5 through 22.5; 360 gives index
    // 8, wrapped to 北 by the modulo, and 100 gives index 2, 東.
    if (value == null || value !in 0.0..360.0) return WEATHER_MISSING
    val directions = listOf("北", "北東", "東", "南東", "南", "南西", "西", "北西")
    return directions[((value + 22.5) / 45.0).toInt() % directions.size]
}

/**
 * Builds a one-line rain hint from the hourly window using 40% as rainy and 20% as dry; only the
 * first matching case in the when applies.
 */
private fun toShortWeatherAdvice(
    hours: List<WeatherHourForecast>,
    currentProbabilityPercent: Int?
): String {
    if (hours.isEmpty()) return "時間ごとの予報データがありません"
    val nextHeavyRain = hours.firstOrNull {
        it.precipitationProbabilityText.removeSuffix("%").toIntOrNull()?.let { value ->
            value >= 40
        } == true
    }
    val nextDryPeriod = hours.firstOrNull {
        it.precipitationProbabilityText.removeSuffix("%").toIntOrNull()?.let { value ->
            value <= 20
        } == true
    }
    val nextSixHours = hours.take(6)
    return when {
        // Example: 60% now and a later row at 10% for 17:00 gives "17:00ごろ弱まりそう", easing around
        // then, even if rainier hours come first.
        currentProbabilityPercent != null &&
            currentProbabilityPercent >= 40 &&
            nextDryPeriod != null -> "${nextDryPeriod.timeText}ごろ弱まりそう"
        nextHeavyRain != null ->
            "${nextHeavyRain.timeText}ごろ雨に注意"
        // Fewer than three rows in the window is too little to call dry, so it gets the same
        // check-ahead message.
        nextSixHours.size < 3 -> "数時間先の雨を確認できます"
        // An hour with an unknown probability counts as possibly rainy.
        nextSixHours.any { hour ->
            hour.precipitationProbabilityText.removeSuffix("%").toIntOrNull()?.let {
                it >= 20
            } ?: true
        } -> "数時間先の雨を確認できます"
        else -> "しばらく雨は少なめ"
    }
}

/**
 * Groups Open-Meteo weather_code values into Japanese labels for clear, fair, cloudy, fog,
 * drizzle, rain, snow and thunderstorm; any other code or null gives the placeholder.
 */
private fun weatherLabel(code: Int?): String = when (code) {
    0 -> "快晴"
    1, 2 -> "晴れ"
    3 -> "くもり"
    45, 48 -> "霧"
    51, 53, 55, 56, 57 -> "霧雨"
    61, 63, 65, 66, 67, 80, 81, 82 -> "雨"
    71, 73, 75, 77, 85, 86 -> "雪"
    95, 96, 99 -> "雷雨"
    else -> WEATHER_MISSING
}

/**
 * Locale.JAPAN keeps a dot as the decimal separator whatever the device locale.
 */
private fun oneDecimal(value: Double): String = String.format(Locale.JAPAN, "%.1f", value)
