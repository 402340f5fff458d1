/*
 * Three location modes, CURRENT, CAMPUS and SAVED, for weather.
 */
package com.example.wakayamaportal.hub

enum class WeatherLocationMode {
    CURRENT,
    CAMPUS,
    SAVED
}
