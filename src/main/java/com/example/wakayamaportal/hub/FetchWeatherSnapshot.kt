/*
 * Wraps the repository fetch in runCatching, so any exception it throws comes back as a failed
 * Result instead of propagating.
 */
package com.example.wakayamaportal.hub

suspend fun fetchWeatherSnapshot(
    repository: WeatherRepository,
    latitude: Double,
    longitude: Double,
    placeLabel: String,
    useCampusWeather: Boolean,
): Result<WeatherSnapshot> = runCatching { repository.fetch(latitude, longitude, placeLabel, useCampusWeather) }
