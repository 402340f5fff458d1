package com.example.wakayamaportal.hub

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class WeatherRepository(private val context: Context) {
    fun loadFreshCached(latitude: Double, longitude: Double): WeatherSnapshot? {
        return loadCached(latitude, longitude, requireFresh = true)
    }

    fun loadCached(latitude: Double, longitude: Double): WeatherSnapshot? {
        return loadCached(latitude, longitude, requireFresh = false)
    }

    private fun loadCached(latitude: Double, longitude: Double, requireFresh: Boolean): WeatherSnapshot? {
        if (!latitude.isFinite() || !longitude.isFinite()) return null
        val prefs = context.getSharedPreferences("wakayama_weather_cache", Context.MODE_PRIVATE)
        // A NaN default means no position was stored, so lookup misses.
        val cachedLatitude = prefs.getFloat("cache_lat", Float.NaN).toDouble()
        val cachedLongitude = prefs.getFloat("cache_lon", Float.NaN).toDouble()
        // The cache only applies when it was stored for roughly the same position.
        if (!cachedLatitude.isFinite() ||
            !cachedLongitude.isFinite() ||
            kotlin.math.abs(cachedLatitude - latitude) > 0.05 ||
            kotlin.math.abs(cachedLongitude - longitude) > 0.05
        ) {
            return null
        }

        return decodeWeatherCache(
            raw = prefs.getString("cache_json", null),
            lastUpdatedAt = prefs.getLong("cache_at", 0L),
            cacheVersion = prefs.getInt("cache_version", 0),
            requireFresh = requireFresh
        )
    }

    fun fetch(
        latitude: Double,
        longitude: Double,
        placeLabel: String,
        fallbackLocation: Boolean
    ): WeatherSnapshot {
        val connection = URL(buildWeatherForecastUrl(latitude, longitude)).openConnection() as HttpURLConnection
        val rawPayload = try {
            connection.requestMethod = "GET"
            connection.setRequestProperty("User-Agent", "WakayamaPortalApp/1.0")
            connection.setRequestProperty("Accept", "application/json")
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            val responseCode = connection.responseCode
            // A non-2xx status throws IllegalStateException. The connection is still disconnected
            // in finally.
            check(responseCode in 200..299) { "天気サービスから応答を取得できませんでした。" }
            // contentLength is -1 when the header is absent, which passes this check.
            check(connection.contentLength <= WeatherOpenMeteoMaxBytes) { "天気データが大きすぎます。" }
            connection.inputStream.use { readWeatherResponse(it) }
        } finally {
            connection.disconnect()
        }
        val now = System.currentTimeMillis()
        // The label and fallback flag are stored with the payload so that a cached snapshot
        // rebuilds the same way.
        val envelope = JSONObject().apply {
            put("placeLabel", placeLabel)
            put("isFallbackLocation", fallbackLocation)
            put("payload", JSONObject(rawPayload))
        }
        // Parsing runs before saving, so a payload that fails to parse throws and is never cached.
        val snapshot = parseWeatherSnapshot(
            envelope = envelope,
            fallbackUpdatedAt = now,
            lastUpdatedAt = now
        )
        context.getSharedPreferences("wakayama_weather_cache", Context.MODE_PRIVATE).edit().apply {
            putString("cache_json", envelope.toString())
            putLong("cache_at", now)
            putFloat("cache_lat", latitude.toFloat())
            putFloat("cache_lon", longitude.toFloat())
            putInt("cache_version", 7)
        }.apply()
        return snapshot
    }
}

/**
 * 1 MiB, or 1,048,576 bytes.
 */
private const val WeatherOpenMeteoMaxBytes = 1024 * 1024
