/*
 * One hour of forecast as display-ready text; dateTime holds the ISO hour string that
 * parseWeatherSnapshot compares against to find the current hour.
 */
package com.example.wakayamaportal.hub

data class WeatherHourForecast(
    val timeText: String,
    val temperatureText: String,
    val conditionText: String,
    val precipitationProbabilityText: String,
    val precipitationAmountText: String,
    val dateTime: String = "",
    val apparentTemperatureText: String = "—",
    val windText: String = "—",
)
