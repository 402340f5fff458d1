/*
 * Holds one day's forecast, with every value, including temperatures and times, kept as
 * display-ready text.
 */
package com.example.wakayamaportal.hub

data class WeatherDayForecast(
    val date: String,
    val conditionText: String,
    val highTemperatureText: String,
    val lowTemperatureText: String,
    val precipitationProbabilityText: String,
    val precipitationAmountText: String,
    val windText: String,
    val sunriseText: String,
    val sunsetText: String,
    val uvIndexText: String,
)
