/*
 * Holds one weather reading as ready-to-show text, plus hourly and daily forecast lists, a check
 * time in milliseconds, and flags for a fallback location and stale data.
 */
package com.example.wakayamaportal.hub

/**
 * Callers may omit the defaulted fields: the detail texts then show a dash, the daily max and min
 * texts stay empty, and isStale is false.
 */
data class WeatherSnapshot(
    val placeLabel: String,
    val temperatureText: String,
    val dailyMaxTemperatureText: String = "",
    val dailyMinTemperatureText: String = "",
    val conditionText: String,
    val precipitationText: String,
    val windText: String,
    val shortAdvice: String,
    val hourly: List<WeatherHourForecast>,
    val checkedAtMillis: Long,
    val isFallbackLocation: Boolean,
    val isStale: Boolean = false,

    val apparentTemperatureText: String = "—",
    val humidityText: String = "—",
    val cloudCoverText: String = "—",
    val pressureText: String = "—",
    val visibilityText: String = "—",
    val windDirectionText: String = "—",
    val currentPrecipitationText: String = "—",
    val daily: List<WeatherDayForecast> = emptyList()
)
